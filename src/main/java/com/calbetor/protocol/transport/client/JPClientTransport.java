/*
 * Client transport base: declares connection control and command sending, the argument types
 * passed to event subscribers, the four events, and creation of buffers of the type fixed at
 * construction.
 */
package com.calbetor.protocol.transport.client;

import com.calbetor.protocol.ProtocolException;
import com.calbetor.protocol.buffer.JPBuffer;
import com.calbetor.protocol.buffer.JPBufferFactory;
import com.calbetor.protocol.handlers.JPDelegate;

public abstract class JPClientTransport {
    /**
     * Result of one command. In AsyncClientTransport, Exception is set on error, timeout or
     * disconnection, and Index is the command index without the response bit.
     */
    public class TransportResultArgs {
        public ProtocolException Exception;
        public Object Result, UserData;
        public short Index;
    }
    /**
     * Lets an OnResponse subscriber call the command's handler itself with the prepared result.
     */
    public class TransportResponseArgs {
        public JPDelegate.EventHandler<TransportResultArgs> Handler;
        public TransportResultArgs Args;
        public TransportResponseArgs(JPDelegate.EventHandler<TransportResultArgs> handler, TransportResultArgs args)
        {
            Handler = handler;
            Args = args;
        }
    }
    public class ConnectionArgs {
        public boolean Connected;
        public Exception Exception;
    }
    public class ServerCommandArgs {
        public short Index;
        public byte[] Data;
        public int DataLength;
    }
    public JPDelegate<ConnectionArgs> OnConnection = new JPDelegate<ConnectionArgs>();
    public JPDelegate<TransportResultArgs> OnMethodResult = new JPDelegate<TransportResultArgs>();
    /**
     * When this has subscribers, AsyncClientTransport routes every command result through it
     * instead of calling handlers directly.
     */
    public JPDelegate<TransportResponseArgs> OnResponse = new JPDelegate<TransportResponseArgs>();
    
    public JPDelegate<ServerCommandArgs> OnServerCommand = new JPDelegate<ServerCommandArgs>();
    
    protected byte _bufferType;
    
    protected JPClientTransport(byte bufferType) { _bufferType = bufferType; }

    public abstract void Start(String addr, int timeoutSeconds, int timeoutMicroseconds) throws Exception;
    public abstract void Stop();
    public abstract boolean IsStarted();
    public abstract void SendCommand(short index, byte[] data, int dataLen, 
                                        JPDelegate.EventHandler<TransportResultArgs> onResult, 
                                        JPDelegate.EventHandler<JPBuffer.JPBufferParseArgs> onParse, 
                                        Object userData,
                                        boolean recvExceptionEvent) throws Exception;
    
    /**
     * AsyncClientTransport calls this with Connected false when its receive thread ends.
     */
    protected void HandleOnDisconnected(ConnectionArgs args)
    {
        OnConnection.Handle(this, args);
    }
    protected void HandleOnCommand(TransportResultArgs args)
    {
        OnMethodResult.Handle(this, args);
    }
    
    /**
     * Every buffer made here uses the _bufferType given to the constructor.
     */
    public JPBuffer CreateBuffer(byte buffer[], int offset, int length)
    {
        return JPBufferFactory.CreateBuffer(_bufferType, buffer, offset, length);
    }
}
