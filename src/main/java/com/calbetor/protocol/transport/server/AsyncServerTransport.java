/*
 * Runs a server transport on two threads. Start closes any previous run, creates the listening
 * socket through the subclass's CreateSocket, and starts two threads: the ClientList polling
 * thread, which calls the subclass's CheckDataAndReceive in a loop, and an accept thread
 * (OnThread). Each accepted socket raises a connection event and joins the shared client list.
 * Complete packets that the subclass reports go through ClientList.OnReceive into
 * OnReceivedCommand, which decodes the payload with the listening socket and raises the message
 * event; any handler exception becomes an error response to the same client. Stop closes the
 * listener, waits for the accept thread, then removes every client, firing a disconnect event for
 * each.
 */
package com.calbetor.protocol.transport.server;

import com.calbetor.protocol.ErrorCode;
import com.calbetor.protocol.Log;
import com.calbetor.protocol.ProtocolException;
import com.calbetor.protocol.buffer.JPBuffer;
import com.calbetor.protocol.buffer.JPBufferFactory;
import com.calbetor.protocol.handlers.JPDelegate;
import com.calbetor.protocol.transport.JPSocket;

import java.util.ArrayList;
import java.util.Date;

public abstract class AsyncServerTransport extends JPServerTransport
{
	protected JPSocket _socket;

    protected Thread _thread;

    /**
     * Holds 10 until Start replaces it with the caller's value; the subclass uses it as the idle
     * timeout.
     */
    protected int _keepAliveInMS;

    /**
     * Shared by the accept thread (AddClient), the polling thread and the subclass; each of them
     * synchronizes on the list inside it.
     */
    protected ClientList _clients = new ClientList(this);

    protected AsyncServerTransport(byte bufferType)
    {
    	super(bufferType);
    	_keepAliveInMS = 10;
    	// Routes the list's own events back into the transport, so disconnects and completed
    	// packets reach subscribers as this transport's connection and message events.
    	_clients.OnClientDisconnected.Add(new JPDelegate.EventHandler<JPSocket>() {
    		public void OnEvent(Object sender, JPSocket s) { ClientDisconnected(s); }
    	});
    	_clients.OnReceivedCommand.Add(new JPDelegate.EventHandler<ClientList.ClientCommandArgs>() {
    		public void OnEvent(Object sender, ClientList.ClientCommandArgs args) {
    			OnReceivedCommand(args.Client, args.Index, args.Id, args.Buffer, args.BufferLength);
    		}
    	});
    }
    
    protected abstract JPSocket CreateSocket(String addr) throws Exception;
    
    @Override
    public void Start(String addr, int keepAliveInMS) throws Exception
    {
    	// Calling Stop first means a second Start does not leave the previous listener and threads
    	// running.
    	Stop();
        _keepAliveInMS = keepAliveInMS;
    	_socket = CreateSocket(addr);
    	
    	// The hook runs before either thread starts, so no client can be accepted or polled yet.
    	OnStarted(addr);

    	_thread = new Thread(new Runnable() { public void run() { OnThread(); } });
    	// The polling loop is started before the accept thread, so it is already running when the
    	// first client is added.
    	_clients.Start();
    	_thread.start();
    }

    @Override
    public void Stop()
    {
    	// Does nothing if Start was never called or Stop already ran, because _socket is the
    	// guard.
    	if (_socket != null)
    	{
    		// Closing the listener is what ends the Accept loop in OnThread. Joining before
    		// clearing the list stops new clients from being added after ClientList.Stop has
    		// emptied it.
    		_socket.Close();
    		try {
				_thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		_clients.Stop();
    		_thread = null;
    		_socket = null;
    	}
    }

    @Override
    public void SendResponse(Object client, short index, short id, byte[]msg, int len) throws Exception
    {
    	JPSocket s = (JPSocket)client;
    	// the high bit of the index marks the packet as a response
    	s.Write((short)(index | JPBuffer.ResponseIndex), id, msg, len);
    }

    @Override
    public void SendResponse(Object client, short index, short id, ProtocolException ex) throws Exception
    {
    	// The exception is encoded into a buffer of the configured type and sent as an ordinary
    	// response with the request's index and id, so the client can match it to its request.
    	JPBuffer buffer = JPBufferFactory.CreateBuffer(_bufferType, null, 0, 0);
        buffer.WriteException(ex.ErrorCode, ex.getMessage());
        SendResponse(client, index, id, buffer.GetBuffer(), buffer.GetLength());
    }

    @Override
    public void SendMessage(Object client, short index, byte[] msg, int len) throws Exception
    {
    	JPSocket s = (JPSocket)client;
    	// An unsolicited message takes a fresh id from the socket and keeps the index without the
    	// response bit.
    	s.Write(index, s.NewId(), msg, len);
    }

    protected void OnThread()
    {
        try
        {
            // The loop ends when Accept returns null or throws; both paths finish with the exit
            // log.
            for (; ; )
            {
                JPSocket s = _socket.Accept();
                if (s == null)
                    break;
                // The hook and the connected event come before AddClient, so handlers see the
                // connection before the polling thread can deliver any message from it.
                OnAccepted(s);
                ClientConnected(s);
                _clients.AddClient(s);
            }
        }
        catch (Exception e)
        {
        	Log.Debug(e);
        }
    	Log.Info("AsyncServerTransport thread exit.");
    }

    protected void OnStarted(String addr)
    {
    }
    
	protected void OnAccepted(JPSocket socket)
    {
    }

    /**
     * Runs on the polling thread. A ProtocolException is answered with its own code and message,
     * any other exception with ErrorInternal and a fixed text; if sending the answer fails, that
     * failure is only printed.
     */
    protected void OnReceivedCommand(JPSocket s, short index, short id, byte[]buffer, int bufLen)
    {
        try
        {
        	ClientMessageArgs args = new ClientMessageArgs();
        	args.Client = s;
        	args.ClientAddress = s.GetAddress();
        	args.Id = id;
        	args.Index = index;
        	args.Message = buffer;
        	args.MessageLength = bufLen;
        	FireClientMessage(args);
        }
        catch (ProtocolException ex)
        {
    		Log.Error(ex);
            try {
				SendResponse(s, index, id, ex);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        catch (Exception ex)
        {
    		Log.Error(ex);
            try {
				SendResponse(s, index, id, new ProtocolException(ErrorCode.ErrorInternal, "服务器内部发生异常"));
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    protected void ClientDisconnected(JPSocket s)
    {
    	ClientConnectionArgs args = new ClientConnectionArgs();
    	args.Client = s;
    	args.Connected = false;
    	args.ClientAddress = s.GetAddress();
        FireClientConnected(args);
    }

    protected void ClientConnected(JPSocket s)
    {
    	ClientConnectionArgs args = new ClientConnectionArgs();
    	args.Client = s;
    	args.Connected = true;
    	args.ClientAddress = s.GetAddress();
        FireClientConnected(args);
    }

    @Override
    protected void FireClientMessage(ClientMessageArgs args) throws ProtocolException
    {
    	int[]len = new int[1];
    	len[0] = args.MessageLength;
    	// The length goes in a one-element array so Decode can report a payload length that
    	// differs from the input length.
    	args.Message = _socket.Decode(args.Message, len);
    	args.MessageLength = len[0];
        super.FireClientMessage(args);
    }

	/**
	 * Called in a loop by the ClientList thread. Each call must return after a bounded time so the
	 * loop can notice its exit flag.
	 */
	public abstract void CheckDataAndReceive() throws Exception;

    public interface ClientCompare
    {
    	/**
    	 * Predicate for GetClient; par is the value passed through from GetClient's caller.
    	 */
    	public boolean OnCompare(ClientList.ClientInfo info, Object par);
    }
    
    protected class ClientList
    {
    	protected static final byte StateRecvHeader = 0;
    	protected static final byte StateRecvMessage = 1;

        /**
         * Per-connection reassembly state. Header holds the fixed-size header, Data is allocated
         * once the length is known, Recved counts bytes already read into whichever buffer is
         * current, and LastRecv drives the idle timeout.
         */
        public class ClientInfo
        {
            public JPSocket Handle;
            public byte[] Header;
            public byte[] Data;
            public String Address;
            public int Recved;
            public byte State;
            public Date LastRecv;
        }

    	public class ClientCommandArgs
    	{
    		public JPSocket Client;
			public short Index;
			public short Id;
			public byte[] Buffer;
			public int BufferLength;
    	}
    	

        public JPDelegate<JPSocket> OnClientDisconnected = new JPDelegate<JPSocket>();
        public JPDelegate<ClientCommandArgs> OnReceivedCommand = new JPDelegate<ClientCommandArgs>();
    	protected ArrayList<ClientInfo> _clients = new ArrayList<ClientInfo>();
    	AsyncServerTransport _transport;

        public ClientList(AsyncServerTransport transport)
        {
        	_transport = transport;
        }

        /**
         * Returns the first client the predicate accepts, or null when none matches; the scan runs
         * under the list lock.
         */
        public ClientInfo GetClient(ClientCompare comp, Object par)
        {
        	synchronized (_clients)
        	{
        		for (ClientInfo cli : _clients)
        		{
        			if (comp.OnCompare(cli, par))
        				return cli;
        		}
        		return null;
        	}
        }

        protected void OnReceive(JPSocket cli, short index, short id, byte[] buffer, int bufLen)
        {
        	ClientCommandArgs args = new ClientCommandArgs();
        	args.Client = cli;
        	args.Index = index;
        	args.Id = id; 
        	args.Buffer = buffer;
        	args.BufferLength = bufLen;
            OnReceivedCommand.Handle(this, args);
        }

        public void Start()
        {
            Stop();
            _exit = false;
        	// Exceptions from one poll are printed and the loop keeps going; only Stop, by setting
        	// _exit, ends it.
        	_thread = new Thread(new Runnable() {
        		public void run() {
        	        while (!_exit)
        	        {
        	        	try {
							_transport.CheckDataAndReceive();
						} catch (Exception e) {
							e.printStackTrace();
						}
        	        }
		            Log.Info("ClientList thread exit.");
        		}
        	});
        	_thread.start();
        }

        public void Stop()
        {
        	synchronized (_clients)
        	{
                // RemoveClient takes each client out of the list, so removing index 0 repeatedly
                // empties it while closing every socket and firing a disconnect for each.
                while (_clients.size() > 0)
                {
                	RemoveClient(_clients.get(0));
                }
                _clients.clear();
        	}
            // The flag is set after the clients are gone, then the thread is joined so no poll is
            // still running when Stop returns.
            _exit = true;
            if (_thread != null)
			{
				try {
					_thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
            _thread = null;
        }

        private boolean _exit;
		private Thread _thread;

        public void AddClient(JPSocket s)
        {
            ClientInfo ci = new ClientInfo();
            ci.Address = s.GetAddress();
            // Nine header bytes: a 16-bit index at offset 0, a 16-bit id at 2, a 32-bit length at
            // 4 and a checksum in the last byte, as SocketServerTransport reads them.
            ci.Header = new byte[9];
            ci.Data = null;
            ci.State = StateRecvHeader;
            ci.Recved = 0;
            ci.Handle = s;
            // Starting the idle clock now keeps a new client from being dropped before its first
            // data.
            ci.LastRecv = new Date();
            synchronized (_clients)
            {
            	_clients.add(ci);
            }
        }

        public void RemoveClient(ClientList.ClientInfo info)
        {
        	// The socket is closed and the disconnect event fired before the entry leaves the
        	// list. Java locks are reentrant, so callers that already hold the list lock, such as
        	// Stop and getClients, can call this.
        	info.Handle.Close();
            OnClientDisconnected.Handle(this, info.Handle);
            synchronized (_clients)
            {
            	_clients.remove(info);
            }
        }
    }
}
