/*
 * Uses the same port-based listener and packet framing as SocketServerTransport, but builds the
 * listener as a ZippedIp4Socket, whose Decode the base transport applies to each received payload.
 */
package com.calbetor.protocol.transport.server;

import com.calbetor.protocol.transport.JPSocket;
import com.calbetor.protocol.transport.ZippedIp4Socket;

public class ZipSocketServerTransport extends SocketServerTransport
{
	protected ZipSocketServerTransport(byte bufferType) {
		super(bufferType);
	}

    @Override
	protected JPSocket CreateSocket(String addr) throws Exception
	{
	    ZippedIp4Socket s = new ZippedIp4Socket();
	    s.Bind(Integer.parseInt(addr));
	    return s;
	}
}
