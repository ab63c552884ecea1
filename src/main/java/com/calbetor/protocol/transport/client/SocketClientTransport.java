/*
 * Async transport whose connection runs over a plain Ip4Socket.
 */
package com.calbetor.protocol.transport.client;

import com.calbetor.protocol.transport.Ip4Socket;
import com.calbetor.protocol.transport.JPSocket;

public class SocketClientTransport extends AsyncClientTransport {

	/**
	 * Protected, so callers outside the package must go through JPClientTransportFactory.
	 */
	protected SocketClientTransport(byte bufferType) {
		super(bufferType);
	}
	
	@Override
	protected JPSocket CreateSocket()
	{
		return new Ip4Socket();
	}

}
