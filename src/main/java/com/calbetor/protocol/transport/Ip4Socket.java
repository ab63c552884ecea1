/*
 * Implements the JPSocket transport over TCP, with the socket work done by a native SocketJni
 * handle. Connect takes host and port from a URI-style address. Accept wraps each incoming
 * descriptor in a new Ip4Socket. SelectRead maps the given sockets to their descriptors, waits
 * natively, and maps ready descriptors back to sockets. Write turns a negative native count into
 * an IOException.
 */
package com.calbetor.protocol.transport;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * IPV4 Java TCP Socket
 */
public class Ip4Socket extends JPSocket {
    private static final String TAG = "Ip4Socket";
    /**
     * 获取文件流
     */
    public SocketJni getChannel() {
        return _socket;
    }
    protected SocketJni _socket;

    public Ip4Socket() {
        _socket = new SocketJni();
    }

    public Ip4Socket(int fd, String addr) {
        _socket = new SocketJni(fd, addr);
    }

    @Override
    public void Connect(String addr, int timeoutSeconds, int timeoutMicroseconds) throws Exception {
        Uri uri = Uri.parse(addr);
        if (_socket == null)
            _socket = new SocketJni();
        Log.i(TAG, String.format("connect to %s(%d)", uri.getHost(), uri.getPort()));
        _socket.Connect(uri.getHost(), uri.getPort(), timeoutSeconds, timeoutMicroseconds);
    }

    public void Bind(int port) throws Exception {
        _socket.Bind(port);
    }

    @Override
    public void Close() {
        if (_socket != null)
            _socket.Close();
    }

    @Override
    public boolean Available() throws IOException {
        return _socket.Available();
    }

    private String _addr;

    @Override
    public String GetAddress() {
        if (_addr == null || _addr.length() == 0)
            _addr = _socket.getRemoteAddress();
        return _addr;
    }

    @Override
    public boolean Connected() {
        return true;
    }

    @Override
    public JPSocket Accept() {
        try {
            // A failed accept is printed and null is returned, so callers must check for null.
            return new Ip4Socket(_socket.Accept(), _socket.getRemoteAddress());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int Read(byte[] buffer, int offset, int size) throws Exception {
        if (buffer == null || size == 0)
            return 0;

        // Clamps size to the room left after offset; a 1024-byte buffer, offset 1000 and size 100
        // ask for 24 bytes.
        size = Math.min(size, buffer.length - offset);
        return _socket.Read(buffer, offset, size);
    }

    @Override
    public void Write(byte[] buffer) throws Exception {
        int n = _socket.Write(buffer);
        if (n < 0)
            throw new IOException("Write");
    }

    @Override
    public List<JPSocket> SelectRead(List<JPSocket> sockets, int tvInUs) {
        int[] fds = new int[sockets.size()];
        int n = 0;
        for (JPSocket s : sockets) {
            // Every socket in the list must be an Ip4Socket, or the cast throws
            // ClassCastException.
            fds[n++] = ((Ip4Socket) s)._socket.mFd;
        }
        int[] selected = _socket.SelectRead(fds, tvInUs);
        List<JPSocket> ret = new ArrayList<JPSocket>();
        // A null native result yields an empty list; ready sockets keep their input order.
        if (selected != null) {
            for (JPSocket s : sockets) {
                int fd = ((Ip4Socket) s)._socket.mFd;
                for (int f : selected) {
                    if (f == fd) {
                        ret.add(s);
                        break;
                    }
                }
            }
        }
        return ret;
    }
}
