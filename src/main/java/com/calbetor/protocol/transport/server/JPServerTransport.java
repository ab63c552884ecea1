/*
 * Defines what a server transport offers: start and stop, responses and unsolicited messages
 * addressed to a client object, and two events that subclasses raise through FireClientConnected
 * and FireClientMessage. The buffer type given at construction is kept for subclasses that build
 * payload buffers.
 */
package com.calbetor.protocol.transport.server;

import com.calbetor.protocol.ProtocolException;
import com.calbetor.protocol.handlers.JPDelegate;

public abstract class JPServerTransport {

public class ClientMessageArgs
	{
		/**
		 * This is the transport's own connection object; it is what SendResponse and SendMessage
		 * expect back.
		 */
		public Object Client;
		public String ClientAddress;
		public short Id;
		public short Index;
		public byte[] Message;
		public int MessageLength;
		public Exception Exception;
	}

	public class ClientConnectionArgs
	{
		public Object Client;
		public String ClientAddress;
		public boolean Connected;
	}

	public int BufferType()
	{
	    return _bufferType;
	}

	protected byte _bufferType;
	
	protected JPServerTransport(byte bufferType)
{
	    _bufferType = bufferType;
	}

	public abstract void Start(String addr, int keepAliveInMS) throws Exception;
	public abstract void Stop();

	public abstract void SendResponse(Object client, short index, short id, byte[] msg, int len) throws Exception;
	public abstract void SendResponse(Object client, short index, short id, ProtocolException ex) throws Exception;
	public abstract void SendMessage(Object client, short index, byte[] msg, int len) throws Exception;

	public JPDelegate<ClientMessageArgs> OnClientMessage = new JPDelegate<ClientMessageArgs>();
	public JPDelegate<ClientConnectionArgs> OnClientConnected = new JPDelegate<ClientConnectionArgs>();
	
	protected void FireClientConnected(ClientConnectionArgs args)
	{
	    OnClientConnected.Handle(this, args);
	}
	
	/**
	 * ProtocolException from a handler is passed up to the caller, which can turn it into an error
	 * response.
	 */
	protected void FireClientMessage(ClientMessageArgs args) throws ProtocolException
	{
	    OnClientMessage.Handle(this, args);
	}
}
