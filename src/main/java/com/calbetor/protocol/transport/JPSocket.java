/*
 * Defines the abstract transport that concrete channels implement, and builds checksummed packet
 * framing on its raw Read and Write. A packet is a 9-byte header followed by the payload and a
 * one-byte payload sum. The header holds a little-endian 16-bit index, a 16-bit id, a 32-bit
 * length, and a one-byte sum of those eight bytes. Subclasses override Encode and Decode to
 * transform payloads. A failure while reading or writing a frame calls FireDisconnected, which
 * closes the channel before the exception is rethrown.
 */
package com.calbetor.protocol.transport;

import com.calbetor.protocol.Log;
import com.calbetor.protocol.helpers.BitConverter;

import java.io.IOException;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * 通讯数据通道接口
 */
public abstract class JPSocket {
    /**
     * 数据包长度上限（含校验字节），包头声明更长的数据包时断开连接
     */
    public static final int MaxPacketLength = 16 * 1024 * 1024;

    /**
     * 连接远程服务器
     */
    public abstract void Connect(String addr, int timeoutSeconds, int timeoutMicroseconds) throws Exception;

    /**
     * 关闭通道
     */
    public abstract void Close();

    /**
     * 检查是否有新的数据到来
     */
    public abstract boolean Available() throws IOException;

    /**
     * 获取远程地址
     */
    public abstract String GetAddress();

    /**
     * 验证当前连接是否存在
     */
    public abstract boolean Connected();

    /**
     * 接受远程连接请求
     */
    public abstract JPSocket Accept();

    /**
     * 用于同步读取事件的select方法
     */
    public abstract List<JPSocket> SelectRead(List<JPSocket> sockets, int tvInUs);

    /**
     * 数据读取实现虚函数
     */
    public abstract int Read(byte[] buffer, int offset, int size) throws Exception;

    /**
     * 读取完整的数据内容
     */
    public byte[] Read(short[] index, short[] id, int[] len) throws Exception {
        try {
            byte[] header = new byte[9];
            int recv = 0;
            // Loops because Read may return fewer bytes than asked; any non-positive return is
            // treated as an error.
            while (recv < header.length) {
                int r = Read(header, recv, header.length - recv);
                if (r <= 0)
                    throw new Exception("接收数据包头出错");
                recv += r;
            }

            index[0] = BitConverter.ToInt16(header, 0);
            id[0] = BitConverter.ToInt16(header, 2);
            // The length counts the payload plus its trailing checksum byte, matching the len + 1
            // that Write stores.
            len[0] = BitConverter.ToInt32(header, 4);

            byte sum = 0;
            // The byte sum wraps modulo 256: header bytes summing to 300 need 44 as the ninth
            // byte.
            for (int i = 0; i < 8; i++) sum += header[i];
            if (sum != header[8]) throw new DataFormatException("数据包头校验和错误");

            // A negative length passes this check but fails when the array is allocated, which
            // still reaches the catch below.
            if (len[0] > MaxPacketLength) throw new DataFormatException("数据包长度超出上限");
            if (len[0] == 0) return null;

            recv = 0;
            byte[] ret = new byte[len[0]];
            while (recv < ret.length) {
                int r = Read(ret, recv, ret.length - recv);
                if (r > 0) recv += r;
                else throw new Exception("接收数据包出错");
            }

            sum = 0;
            // Sums every byte except the last, which holds the checksum; a one-byte packet must
            // therefore carry 0.
            for (int i = 0; i < len[0] - 1; i++) sum += ret[i];
            if (sum != ret[ret.length - 1]) throw new DataFormatException("数据校验和错误");

            // The reported length drops the checksum, but the full array is passed on, so Decode
            // must use dataLen rather than data.length.
            len[0] = ret.length - 1;
            return Decode(ret, len);
        } catch (Exception ex) {
            FireDisconnected(ex);
            throw ex;
        }
    }

    /**
     * 以下Encode / Decode 方法在子类中重载，用于定义收发数据的编码
     */
    public byte[] Encode(byte[] data, int[] dataLen) {
        return data;
    }

    public byte[] Decode(byte[] data, int[] dataLen) {
        return data;
    }

    /**
     * 发送数据块
     */
    public abstract void Write(byte[] buffer) throws Exception;

    /**
     * 写数据包
     */
    public void Write(short index, short id, byte[] data, int len) throws Exception {
        //编码
        int[] lens = new int[1];
        lens[0] = len;
        byte[] encoded = Encode(data, lens);
        len = lens[0];

        //组包
        byte[] temp = new byte[len + 10];
        // The buffer holds the 9-byte header, the payload and 1 checksum byte: a 5-byte encoded
        // payload gives 15 bytes, with 6 in the length field.
        BitConverter.GetBytes(index, temp, 0);
        BitConverter.GetBytes(id, temp, 2);
        BitConverter.GetBytes(len + 1, temp, 4);

        byte sum = 0;
        for (int i = 0; i < 8; i++) sum += temp[i];
        temp[8] = sum;

        byte tag = 0;
        // Encode may return null for empty data, so the copy is skipped when len is 0.
        if (len > 0) {
            System.arraycopy(encoded, 0, temp, 9, len);
            for (int i = 0; i < len; i++) tag += encoded[i];
        }
        temp[temp.length - 1] = tag;

        try {
            Write(temp);
        } catch (Exception ex) {
            Log.Error(ex);
            FireDisconnected(ex);
            throw ex;
        }
    }

    protected short _id = 0;


    /**
     * 获得新的通信编号
     */
    public synchronized short NewId() {
        // Post-increment returns the current id; after 32767 it wraps to -32768.
        return _id++;
    }

    protected void FireDisconnected(Exception ex) {
        Close();
    }
}
