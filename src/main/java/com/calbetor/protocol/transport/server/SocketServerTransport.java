/*
 * Implements the polling step for a listener on a port given as a decimal string. Each poll drops
 * idle clients, waits for the remaining sockets to become readable, and moves each readable
 * client's receive state machine forward by one read. A packet is a 9-byte header and then, if the
 * header announces a positive length, a body of that length; both end in a one-byte checksum.
 * Complete packets go to ClientList.OnReceive; a failed read, a bad checksum or an oversized
 * length removes the client.
 */
package com.calbetor.protocol.transport.server;

import com.calbetor.protocol.Log;
import com.calbetor.protocol.helpers.BitConverter;
import com.calbetor.protocol.transport.Ip4Socket;
import com.calbetor.protocol.transport.JPSocket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SocketServerTransport extends AsyncServerTransport {

	protected SocketServerTransport(byte bufferType) {
		super(bufferType);
	}

	@Override
	protected JPSocket CreateSocket(String addr) throws Exception
	{
		Ip4Socket s = new Ip4Socket();
		// The address is the port number; a non-numeric string throws NumberFormatException.
		s.Bind(Integer.parseInt(addr));
		return s;
	}

	private List<JPSocket> getClients(Date now) {
		List<JPSocket> selector = new ArrayList<JPSocket>();
		// Collecting and removing under one lock means the poll never selects a socket that was
		// just dropped for idleness.
		synchronized (_clients._clients)
		{
			ArrayList<ClientList.ClientInfo> removed = new ArrayList<ClientList.ClientInfo>();
			for (ClientList.ClientInfo info:_clients._clients)
			{
				// drop clients that have been idle longer than the keep-alive period
				if (Math.abs(now.getTime() - info.LastRecv.getTime()) / 1000 > _keepAliveInMS / 1000)
				{
					// The comparison is in whole seconds after integer division. With keep-alive
					// 30000, 30000/1000 is 30, so a client is dropped once it has been idle 31000
					// ms; with the default 10, the limit is 0, so one full second of idleness
					// drops it.
					removed.add(info);
					continue;
				}
	    		selector.add(info.Handle);
			}
			for (ClientList.ClientInfo info: removed)
			{
				_clients.RemoveClient(info);
			}
		}
		return selector;
	}

	@Override
	public void CheckDataAndReceive() throws Exception {
		Date now = new Date();
		List<JPSocket> selector = getClients(now);
		// The wait is bounded so each poll returns and the ClientList loop can check its exit
		// flag.
		List<JPSocket> availables = _socket.SelectRead(selector, 100000);
		for (JPSocket key:availables)
		{
			ClientList.ClientInfo info = null;
			synchronized (_clients._clients)
			{
        		info = _clients.GetClient(new ClientCompare() {
        			public boolean OnCompare(ClientList.ClientInfo info, Object par) {
        				return info.Handle.equals(par);
        			}
        		}, key);
			}
			// The client may have been removed between selection and this lookup; such sockets are
			// skipped.
			if (info == null)
				continue;
			// Any readability resets the idle timer, even if the read below then fails.
			info.LastRecv = now;
			switch (info.State)
			{
				case ClientList.StateRecvHeader:
					{
					    int remain = info.Header.length - info.Recved;
					    // Only the missing part of the header is requested, so a partial read
					    // resumes at Recved on the next poll.
					    int recved = info.Handle.Read(info.Header, info.Recved, remain);
					    // A zero or negative read count is treated as a closed or failed
					    // connection.
					    if (recved <= 0)
					    {
							Log.Error("接收数据包头失败.");
					        _clients.RemoveClient(info);
					        break;
					    }
					    info.Recved += recved;
					    if (info.Recved == info.Header.length)
					    {
					        // the last header byte is the sum of the preceding bytes
					        byte sum = 0;
					        // The sum wraps as a byte: if the first eight bytes add up to 300, the
					        // expected checksum is 44.
					        for (int i = 0; i < info.Header.length - 1; i++)
					            sum += info.Header[i];
					        if (sum != info.Header[info.Header.length - 1])
					        {
								Log.Error("数据包头校验出错!");
					            _clients.RemoveClient(info);
					        }
					        else
					        {
					            info.Recved = 0;
					            int len = BitConverter.ToInt32(info.Header, 4);
					            // An oversized length drops the client before any buffer is
					            // allocated.
					            if (len > JPSocket.MaxPacketLength)
					            {
									Log.Error("数据包长度超出上限!");
					                _clients.RemoveClient(info);
					            }
					            else if (len > 0)
					            {
					                info.State = ClientList.StateRecvMessage;
					                // Data also holds the trailing checksum byte, so a length of 5
					                // means 4 payload bytes plus the checksum.
					                info.Data = new byte[len];
					                info.Recved = 0;
					            }
					            else
					            {
					            	// A zero or negative length delivers a command with no payload
					            	// at once, and the client stays in header state.
					            	_clients.OnReceive(info.Handle, BitConverter.ToInt16(info.Header, 0),
					            			BitConverter.ToInt16(info.Header, 2), null, 0);
	
					                info.Recved = 0;
					            }
					        }
					    }
					}
					break;
				case ClientList.StateRecvMessage:
					{
					    int remain = info.Data.length - info.Recved;
					    int recved = info.Handle.Read(info.Data, info.Recved, remain);
					    if (recved <= 0)
					    {
							Log.Error("接收数据包出错.");
					        _clients.RemoveClient(info);
					        break;
					    }
					    info.Recved += recved;
					    if (info.Recved == info.Data.length)
					    {
					        // the last data byte is the sum of the preceding bytes
					        byte sum = 0;
					        for (int i = 0; i < info.Data.length - 1; i++)
					            sum += info.Data[i];
					        if (sum != info.Data[info.Data.length - 1])
					        {
								Log.Error("数据包校验出错");
					            _clients.RemoveClient(info);
					        }
					        else
					        {
		            		    // The payload length excludes the checksum byte; Data is passed as
		            		    // is.
		            		    _clients.OnReceive(info.Handle, BitConverter.ToInt16(info.Header, 0),
		            		    		BitConverter.ToInt16(info.Header, 2), info.Data, info.Data.length - 1);
		            		    // The header buffer is reused for the next packet, reading again
		            		    // from offset 0.
		            		    info.State = ClientList.StateRecvHeader;
		            		    info.Recved = 0;
					        }
					    }
					}
					break;
			}
		}
	}
}
