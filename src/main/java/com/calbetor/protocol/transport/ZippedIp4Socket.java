/*
 * Compresses packet payloads with zlib on send and inflates them on receive, through the Encode
 * and Decode hooks that JPSocket's framing calls. Encoded data is the original length as 4
 * little-endian bytes followed by the deflate stream. Decode skips those 4 bytes and inflates the
 * rest. Accept returns a ZippedIp4Socket, so accepted connections use the same encoding.
 */
package com.calbetor.protocol.transport;

import com.calbetor.protocol.helpers.BitConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * 使用zlib压缩收发数据的IPV4 Socket
 */
public class ZippedIp4Socket extends Ip4Socket {
    public ZippedIp4Socket() {
    }

    protected ZippedIp4Socket(int fd, String addr) {
        super(fd, addr);
    }

    @Override
    public byte[] Encode(byte[] data, int[] dataLen) {
        // Empty input returns null with dataLen left at 0, which the framing sends as a packet
        // with no payload.
        if (data == null || dataLen[0] == 0) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(stream);
        try {
            // Written to the raw stream before any compressed bytes reach it, so the length prefix
            // comes first.
            stream.write(BitConverter.GetBytes(dataLen[0]));
            dos.write(data, 0, dataLen[0]);
            // finish emits the remaining compressed data and the zlib trailer; without it,
            // toByteArray would hold an incomplete stream.
            dos.finish();
            dos.flush();
            byte[] ret = stream.toByteArray();
            dataLen[0] = ret.length;
            return ret;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public byte[] Decode(byte[] data, int[] dataLen) {
        if (data == null || dataLen[0] == 0) return null;

        // 前4字节为原始长度，不使用
        BitConverter.ToInt32(data);
        // dataLen excludes the trailing checksum byte that JPSocket leaves in data, so inflation
        // stops before that byte.
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 4, dataLen[0] - 4);
        InflaterInputStream iis = new InflaterInputStream(stream);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int i;
            // Reads 1 KB at a time until the stream ends; a corrupt stream raises IOException,
            // rethrown unchecked, which JPSocket's Read catches before closing the channel.
            while ((i = iis.read(buf, 0, buf.length)) > 0) {
                o.write(buf, 0, i);
            }
            byte[] ret = o.toByteArray();
            dataLen[0] = ret.length;
            return ret;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                iis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public JPSocket Accept() {
        try {
            return new ZippedIp4Socket(_socket.Accept(), _socket.getRemoteAddress());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
