/*
 * Plain socket transport with the socket swapped for a ZippedIp4Socket; all other behaviour is
 * inherited unchanged.
 */
package com.calbetor.protocol.transport.client;

import com.calbetor.protocol.transport.JPSocket;
import com.calbetor.protocol.transport.ZippedIp4Socket;

public class ZipSocketClientTransport extends SocketClientTransport {

    protected ZipSocketClientTransport(byte bufferType) {
        super(bufferType);
    }
    @Override
    protected JPSocket CreateSocket()
    {
        return new ZippedIp4Socket();
    }
}
