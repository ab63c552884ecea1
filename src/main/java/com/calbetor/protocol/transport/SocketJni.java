/*
 * Wraps a native socket library, loaded when the class initializes, around an integer descriptor
 * held in mFd. TCP connect, bind, accept, read, write and select, plus a UDP receive path, all
 * pass mFd to native methods. A descriptor of 0 stands for no socket. Connect and Bind close any
 * current descriptor first. Read and ReadFrom copy the array returned by the native side into the
 * caller's buffer.
 */
package com.calbetor.protocol.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Socket 传输层的lib实现
 */
public class SocketJni {
    public SocketJni() {
    }

    /**
     * 用于绑定到已有的socket文件流
     */
    public SocketJni(int fd, String addr) {
        mFd = fd;
        remoteAddress = addr;
    }

    /**
     * 关联到一个现有的Socket
     */
    public SocketJni(SocketJni o) {
        mFd = o.mFd;
        remoteAddress = o.remoteAddress;
    }

    public void Connect(String addr, int port, int timeoutSeconds, int timeoutMicroseconds) throws IOException {
        Close();
        mFd = connect(addr, port, timeoutSeconds, timeoutMicroseconds);
        // The native call reports failure as 0; the IOException leaves mFd at 0.
        if (mFd == 0)
            throw new IOException("Connect failed.");
    }

    public void Close() {
        close(mFd);
        // Resetting to 0 marks the handle closed; the native close still runs even when mFd is
        // already 0.
        mFd = 0;
    }

    public void Bind(int port) throws IOException {
        Close();
        mFd = bind(port);
        if (mFd == 0)
            throw new IOException("bind failed.");
    }

    public boolean Available() throws IOException {
        return available(mFd);
    }

    public int Accept() throws IOException {
        int ret = accept(mFd);
        // Unlike connect and bind, accept treats any value up to and including 0 as failure.
        if (ret <= 0)
            throw new IOException("accept failed.");
        return ret;
    }

    public int Write(byte[] data) throws IOException {
        return write(mFd, data);
    }

    public int Write(ByteBuffer bb) throws IOException {
        // Sends only the bytes from position to limit, shifted by arrayOffset, and needs an
        // array-backed buffer; the buffer's position is not advanced.
        return Write(Arrays.copyOfRange(bb.array(), bb.arrayOffset() + bb.position(), bb.arrayOffset() + bb.limit()));
    }

    public int Read(ByteBuffer bb) throws IOException {
        // Does not move the buffer's position, so the caller must advance it by the returned
        // count.
        return Read(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
    }

    public int Read(byte[] data, int offset, int size) throws IOException {
        // The native read returns the bytes received as a new array, or null on failure, which is
        // reported as -1.
        byte[] ret = read(mFd, size);
        if (ret == null)
            return -1;

        System.arraycopy(ret, 0, data, offset, ret.length);
        return ret.length;
    }

    /**
     * 接收UDP 消息       size 用于声明接收包的长度。
     */
    public int ReadFrom(byte[] data, int offset, int size) throws IOException {
        byte[] ret = readFrom(mFd, size);
        if (ret == null) return -1;
        System.arraycopy(ret, 0, data, offset, ret.length);
        return ret.length;
    }

    /**
     * 启动UDP服务器
     */
    public void startUdp(int port) throws IOException {
        // Uses the same zero-means-failure convention as Connect.
        mFd = startUdpBroadcast(port);
        if (mFd == 0)
            throw new IOException("start udp failed.");
    }

    /**
     * 文件流
     */
    int mFd;

    /**
     * 获取远程地址 ;  UDP-正在监听的地址；
     */
    public String getRemoteAddress() {
        return remoteAddress;
    }

    private String remoteAddress = "";


    /**
     * UDP服务器端口
     */
    public short udpPort;
    /**
     * UDP服务器地址
     */
    public String udpAddress;

    // -----------------------------------------------------------------------------------

    static {
        // Loaded once at class initialization; if the library is missing, the first use of
        // SocketJni fails with UnsatisfiedLinkError.
        System.loadLibrary("socket-jni");
    }

    private static native int connect(String addr, int port, int timeoutSeconds, int timeoutMicroseconds);

    private native void close(int fd);

    private native int bind(int port);

    private native boolean available(int fd);

    private native int accept(int fd);

    private native int write(int fd, byte[] data);

    private native byte[] read(int fd, int size);

    private native int startUdpBroadcast(int port);

    private native byte[] readFrom(int fd, int size);

    private native int[] selectRead(int[] sockets, int timeout);

    public int[] SelectRead(int[] sockets, int tvInUs) {
        return selectRead(sockets, tvInUs);
    }
}
