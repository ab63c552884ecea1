/*
 * Maps a transport type constant to a concrete server transport. Only SocketServer and
 * ZipSocketServer are built; any other value, PipeServer included, throws
 * InvalidParameterException.
 */
package com.calbetor.protocol.transport.server;

import java.security.InvalidParameterException;

public class JPServerTransportFactory {
	public final static int PipeServer = 0;
	public final static int SocketServer = 1;
	public final static int ZipSocketServer = 2;

	public static JPServerTransport CreateTransport(int type, byte bufferType)
	{
        switch (type)
        {
            case SocketServer:
                return new SocketServerTransport(bufferType);
            case ZipSocketServer:
                return new ZipSocketServerTransport(bufferType);
            default:
            	throw new InvalidParameterException();
        }
	}
}
