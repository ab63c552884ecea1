/*
 * Builds a client transport from a type constant, passing the buffer type through to the chosen
 * transport.
 */
package com.calbetor.protocol.transport.client;

import java.security.InvalidParameterException;

public class JPClientTransportFactory {
    public static final int PipeClient = 0;
    public static final int SocketClient = 1;
    public static final int ZipSocketClient = 2;
    public static JPClientTransport CreateTransport(int type, byte bufferType)
    {
        switch(type)
        {
            case SocketClient: return new SocketClientTransport(bufferType);
            case ZipSocketClient: return new ZipSocketClientTransport(bufferType);
            // PipeClient has no case, so it falls here and throws along with any unknown type.
            default: throw new InvalidParameterException();
        }
    }
}
