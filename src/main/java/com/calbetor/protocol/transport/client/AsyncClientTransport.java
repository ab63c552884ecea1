/*
 * Runs a client command channel over a JPSocket: SendCommand records each command in _infos and
 * writes it, and a background thread started by Start reads frames and matches responses back to
 * their records. Responses are matched on index and socket id and parsed into a
 * TransportResultArgs for the caller's handler. Frames without the response bit go to
 * OnServerCommand. When no data is waiting, the thread fails commands older than RecvTimeout
 * seconds. A read failure or any other escaping exception fails the pending commands and raises a
 * disconnection event. Every read or change of _infos is synchronized on that list.
 */
package com.calbetor.protocol.transport.client;

import com.calbetor.protocol.ErrorCode;
import com.calbetor.protocol.Log;
import com.calbetor.protocol.ProtocolException;
import com.calbetor.protocol.buffer.JPBuffer;
import com.calbetor.protocol.handlers.JPDelegate;
import com.calbetor.protocol.transport.JPSocket;

import java.util.ArrayList;
import java.util.Date;

public abstract class AsyncClientTransport extends JPClientTransport {
    
    /**
     * One pending command, kept from SendCommand until its response, timeout or a connection
     * failure removes it.
     */
    protected class CommandInfo
    {
        public short Id, Index;
        public Date SentTime;
        public Object UserData;
        public JPDelegate.EventHandler<TransportResultArgs> Handler;
        public JPDelegate.EventHandler<JPBuffer.JPBufferParseArgs> OnParse;
        public boolean RecvExceptionEvent;
    }
    protected static ArrayList<CommandInfo> _emptyInfos = new ArrayList<CommandInfo>();
    
    protected Thread _thread;
    protected JPSocket _socket;
    /**
     * Pending commands awaiting a response; SendCommand, OnReceived, the timeout sweep, the
     * failure paths and Stop all lock on this list.
     */
    protected ArrayList<CommandInfo> _infos = _emptyInfos;
    
    /**
     * Seconds a pending command may wait for its response before the thread fails it with
     * ErrorTimeout.
     */
    public int RecvTimeout = 10;
    
    protected abstract JPSocket CreateSocket();
    protected AsyncClientTransport(byte bufferType) { super(bufferType); }
    /**
     * Body of the receive thread, polling the socket every 10 ms.
     */
    protected void OnThread()
    {
        try
        {
            // The loop has no exit condition and ends only when an exception escapes to the outer
            // catch; Stop's join waits for that.
            while (true)
            {
                Thread.sleep(10);
                if (_socket.Available())
                {
                    short[] index = new short[1],
                            id = new short[1];
                    int[] len = new int[1];
                    byte[] buffer;
                    try
                    {
                        buffer = _socket.Read(index, id, len);
                        OnReceived(index[0], id[0], buffer, len[0]);
                    }
                    catch (Exception socketEx)
                    {
                        // Only entries flagged RecvExceptionEvent get a callback here. The list is
                        // cleared before rethrowing, so the outer catch finds nothing left and the
                        // other entries get no callback at all.
                        Log.Error(socketEx);
                        synchronized (_infos) {
                            for (CommandInfo v : _infos) {
                                if (v.Handler != null) {
                                    if (v.RecvExceptionEvent) {
                                        TransportResultArgs result = new TransportResultArgs();
                                        result.Exception = new ProtocolException(ErrorCode.ErrorGeneral, socketEx.getMessage());

                                        result.Index = v.Index;
                                        result.UserData = v.UserData;
                                        // When OnResponse has subscribers, the handler and result
                                        // are passed to them instead of calling the handler
                                        // directly; the same choice is made on every result path.
                                        if(OnResponse != null && OnResponse.Count() > 0)
                                        {
                                            OnResponse.Handle(this, new TransportResponseArgs(v.Handler, result));
                                        }
                                        else
                                        {
                                            v.Handler.OnEvent(this, result);
                                        }

                                    }
                                }
                            }
                            _infos.clear();
                        }
                        throw socketEx;
                    }
                }
                else
                {
                    // fail commands whose response did not arrive within RecvTimeout seconds
                    synchronized (_infos)
                    {
                        Date now = new Date();
                        // Expired entries are collected and removed after the loop, because
                        // removing from _infos while iterating it would throw
                        // ConcurrentModificationException.
                        ArrayList<CommandInfo> removed = new ArrayList<CommandInfo>();
                        for (CommandInfo v : _infos)
                        {
                            // Strictly greater than: with RecvTimeout 10, an entry 10000 ms old
                            // survives and one 10001 ms old is failed. The sweep runs only on
                            // polls where no data is available.
                            if (now.getTime() - v.SentTime.getTime() > RecvTimeout * 1000)
                            {
                                if (v.Handler != null)
                                {
                                    TransportResultArgs result = new TransportResultArgs();
                                    result.Exception = new ProtocolException(ErrorCode.ErrorTimeout, "请求命令没有反应。\n命令ID: " + v.Index);
                                    result.Index = v.Index;
                                    result.UserData = v.UserData;
                                    if(OnResponse != null && OnResponse.Count() > 0)
                                    {
                                        OnResponse.Handle(this, new TransportResponseArgs(v.Handler, result));
                                    }
                                    else
                                    {
                                        v.Handler.OnEvent(this, result);
                                    }
                                }
                                removed.add(v);
                            }
                        }
                        _infos.removeAll(removed);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.Error(ex);
            synchronized (_infos)
            {
                for (CommandInfo v : _infos) {
                    if (v.Handler != null) {
                        TransportResultArgs result = new TransportResultArgs();
                        result.Exception = new ProtocolException(ErrorCode.ErrorConnection, "远程连接已经断开.");
                        result.Index = v.Index;
                        result.UserData = v.UserData;
                        if(OnResponse != null && OnResponse.Count() > 0)
                        {
                            OnResponse.Handle(this, new TransportResponseArgs(v.Handler, result));
                        }
                        else
                        {
                            v.Handler.OnEvent(this, result);
                        }
                    }
                }
                _infos.clear();
            }

            // Raised after the pending commands have been failed, so connection listeners see an
            // empty pending list.
            ConnectionArgs args = new ConnectionArgs();
            args.Connected = false;
            args.Exception = ex;
            HandleOnDisconnected(args);
        }
    }
    /**
     * Callback for an exception frame, with the TransportResultArgs passed through as UserData. It
     * clears the ExceptionIndex bits from the parsed index to form the error code and uses the
     * parsed value as the message.
     */
    protected void OnParseException(JPBuffer.JPBufferParseArgs args)
    {
        TransportResultArgs result = (TransportResultArgs)args.UserData;
        result.Exception = new ProtocolException((short) (args.Index & ~JPBuffer.ExceptionIndex), (String)args.Value);
    }
    protected void OnReceived(short index, short id, byte[] buffer, int len)
    {
        // high bit set: response to a command sent by this client
        if ((index & JPBuffer.ResponseIndex) == JPBuffer.ResponseIndex)
        {
            synchronized (_infos)
            {
                ArrayList<CommandInfo> removed = new ArrayList<CommandInfo>();
                // Clears the response bit so the index matches the one stored at send time, for
                // example 0x8005 becomes 5.
                index &= 0x7fff;
                for (CommandInfo info : _infos)
                {
                    // Both index and socket id must match. A response with no matching entry, for
                    // example one that already timed out, is dropped without notice.
                    if (info.Index == index && info.Id == id)
                    {
                        removed.add(info);
                        if(info.Handler != null) {
                            JPBuffer buf = CreateBuffer(buffer, 0, len);
                            TransportResultArgs result = new TransportResultArgs();
                            result.Index = index;
                            result.UserData = info.UserData;
                            try
                            {
                                // ParseException returns true when the frame carries an error,
                                // which OnParseException writes into result. Otherwise the
                                // caller's OnParse, if any, parses the payload with result as its
                                // user data.
                                if (!buf.ParseException(0, (byte)0, new JPDelegate.EventHandler<JPBuffer.JPBufferParseArgs>() {
                                    @Override
                                    public void OnEvent(Object sender, JPBuffer.JPBufferParseArgs args) {
                                        OnParseException(args);
                                    }
                                }, result))
                                {
                                    if (info.OnParse != null)
                                    {
                                        buf.Parse(0, (byte)0, info.OnParse, result);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                Log.Error(e);
                                // Any parse failure replaces whatever the parse set with a
                                // protocol error, so the handler still gets called.
                                result.Exception = new ProtocolException(ErrorCode.ErrorProtocol, "\u0368\u901a\u8baf\u534f\u8bae\u6545\u969c\u3002\u8bf7\u66f4\u65b0\u8f6f\u4ef6\u540e\u91cd\u8bd5\uff01");
                            }
                            // Handler exceptions are logged and swallowed so they cannot end the
                            // receive thread or skip removing the entry. Handlers run while
                            // holding the _infos lock. The lock is reentrant, so SendCommand from
                            // a handler on this thread works, but other threads block until the
                            // handler returns.
                            try
                            {
                                if (OnResponse != null && OnResponse.Count() > 0)
                                {
                                    OnResponse.Handle(this, new TransportResponseArgs(info.Handler, result));
                                }
                                else
                                {
                                    info.Handler.OnEvent(this, result);
                                }
                            }
                            catch (Exception ex)
                            {
                                Log.Error(ex);
                            }
                        }
                    }
                }
                _infos.removeAll(removed);
            }
        }
        else
        {
            OnServerCommand(index, id, buffer, len);
        }
    }
    protected void OnServerCommand(short index, short id, byte[] buffer, int len)
    {
        // The socket id is not passed on; subscribers get only the index and data.
        ServerCommandArgs args = new ServerCommandArgs();
        args.Data = buffer;
        args.DataLength = len;
        args.Index = index;
        OnServerCommand.Handle(this, args);
    }
    @Override public boolean IsStarted() { return _thread != null && _thread.isAlive(); }
    @Override public void Start(String addr, int timeoutSeconds, int timeoutMicroseconds) throws Exception {
        // Stop runs first, so a previous socket is closed, its thread joined and its pending
        // entries cleared before reconnecting.
        Stop();
        try
        {
            _socket = CreateSocket();
            _socket.Connect(addr, timeoutSeconds, timeoutMicroseconds);
        }
        catch (Exception e)
        {
            Log.Error(e.toString());
            // On a failed connect the socket is closed and nulled and no thread is started,
            // leaving IsStarted false.
            if(_socket != null) { _socket.Close(); _socket = null; }
            throw e;
        }

        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OnThread();
            }
        });
        _thread.start();
    }
    @Override public void Stop()
    {
        // The thread is joined only when a socket exists, because closing it is what ends the
        // receive loop.
        if(_socket != null)
        {
            _socket.Close();
            if (_thread != null)
            {
                try {
                    _thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                _thread = null;
            }
        }
        synchronized (_infos)
        {
            // Entries are discarded here without calling their handlers.
            _infos.clear();
        }
    }

    @Override
    public void SendCommand(short index, byte[] data, int dataLen, JPDelegate.EventHandler<TransportResultArgs> onResult, JPDelegate.EventHandler<JPBuffer.JPBufferParseArgs> onParse, Object userData, boolean recvExceptionEvent) throws Exception {
        CommandInfo info = new CommandInfo();
        info.Id = _socket.NewId();
        info.Index = index;
        info.UserData = userData;
        info.SentTime = new Date();
        info.Handler = onResult;
        info.OnParse = onParse;
        info.RecvExceptionEvent = recvExceptionEvent;
        synchronized (_infos) { _infos.add(info); }
        try
        {
            _socket.Write(index, info.Id, data, dataLen);
        }
        catch (Exception e)
        {
            synchronized (_infos) { _infos.remove(info); }
            throw e;
        }
    }
}
