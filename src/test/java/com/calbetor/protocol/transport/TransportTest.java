/*
 * Integration tests of the client and server transports on loopback. StartServer pushes connect
 * and message events into blocking queues and passes each message to the replaceable handler
 * field. StartClient waits for the server's connect event, and Send packs a value into command 5
 * whose result and reply fields land in results and replyFields. Next waits up to five seconds for
 * each event. The tests cover plain and zipped round trips, error replies, timeouts, server
 * pushes, disconnects, idle and oversized-packet drops, and start failures, and StopAll stops both
 * ends after each test.
 */
package com.calbetor.protocol.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbetor.protocol.ErrorCode;
import com.calbetor.protocol.ProtocolException;
import com.calbetor.protocol.buffer.JPBuffer;
import com.calbetor.protocol.buffer.JPBufferFactory;
import com.calbetor.protocol.handlers.JPDelegate;
import com.calbetor.protocol.transport.client.JPClientTransport;
import com.calbetor.protocol.transport.client.JPClientTransportFactory;
import com.calbetor.protocol.transport.server.JPServerTransport;
import com.calbetor.protocol.transport.server.JPServerTransportFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
	private int port;
	private JPServerTransport server;
	private JPClientTransport client;
	/**
	 * These queues are filled on transport threads and drained on the test thread through Next.
	 */
	private final BlockingQueue<JPServerTransport.ClientConnectionArgs> connections = new LinkedBlockingQueue<>();
	private final BlockingQueue<JPServerTransport.ClientMessageArgs> messages = new LinkedBlockingQueue<>();
	private final BlockingQueue<JPClientTransport.TransportResultArgs> results = new LinkedBlockingQueue<>();
	private final Map<Short, Object> replyFields = new LinkedHashMap<>();
	/** what the server does with a message: by default it answers with the message's first field, doubled */
	private JPDelegate.EventHandler<JPServerTransport.ClientMessageArgs> handler = (sender, args) -> {
		try {
			JPBuffer reply = Pack(2 * (Integer) Fields(args.Message, args.MessageLength).get((short) 1));
			server.SendResponse(args.Client, args.Index, args.Id, reply.GetBuffer(), reply.GetLength());
		} catch (Exception e) {
			// The wrapped exception escapes the handler. ErrorRepliesReachTheClient shows that a
			// throwing handler yields an ErrorInternal reply.
			throw new RuntimeException(e);
		}
	};

	static JPBuffer Pack(int value) {
		JPBuffer b = JPBufferFactory.CreateBuffer(JPBufferFactory.BinaryBuffer);
		b.Write((short) 1, value);
		b.Write((short) 2, "text");
		return b;
	}

	/**
	 * Parses from offset 0 and keys each value by its field index.
	 */
	static Map<Short, Object> Fields(byte[] data, int len) {
		Map<Short, Object> fields = new LinkedHashMap<>();
		JPBufferFactory.CreateBuffer(JPBufferFactory.BinaryBuffer, data, 0, len)
				.Parse(0, (byte) 0, (sender, args) -> fields.put(args.Index, args.Value), null);
		return fields;
	}

	private void StartServer(int type, int keepAliveInMS) throws Exception {
		port = SocketJniTest.FreePort();
		server = JPServerTransportFactory.CreateTransport(type, JPBufferFactory.BinaryBuffer);
		server.OnClientConnected.Add((sender, args) -> connections.add(args));
		server.OnClientMessage.Add((sender, args) -> {
			// The message is queued before the handler runs, so it is recorded even when the
			// handler throws.
			messages.add(args);
			handler.OnEvent(sender, args);
		});
		server.Start(String.valueOf(port), keepAliveInMS);
	}

	/** starts a client and gives the server's connection event for it */
	private JPServerTransport.ClientConnectionArgs StartClient(int type) throws Exception {
		client = JPClientTransportFactory.CreateTransport(type, JPBufferFactory.BinaryBuffer);
		client.Start("tcp://127.0.0.1:" + port, 2, 0);
		assertTrue(client.IsStarted());
		// Taking the connect event here means a later Next(connections) sees the following event,
		// such as a disconnect.
		JPServerTransport.ClientConnectionArgs connected = Next(connections);
		assertTrue(connected.Connected);
		return connected;
	}

	private void Send(int value) throws Exception {
		JPBuffer b = Pack(value);
		client.SendCommand((short) 5, b.GetBuffer(), b.GetLength(), (sender, args) -> results.add(args),
				(sender, args) -> replyFields.put(args.Index, args.Value), null, true);
	}

	private static <T> T Next(BlockingQueue<T> queue) throws InterruptedException {
		// poll returns null on timeout, and the assert turns that into a test failure.
		T item = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull("timed out waiting for an event", item);
		return item;
	}

	@After
	public void StopAll() {
		// Some tests never create a client or a server, hence the null checks.
		if (client != null)
			client.Stop();
		if (server != null)
			server.Stop();
	}

	private void RoundTrip(int serverType, int clientType) throws Exception {
		StartServer(serverType, 60000);
		StartClient(clientType);
		Send(21);

		// The server must see index 5, a loopback client address and field 1 = 21. The client must
		// then get a result with no exception and reply fields 42 and "text".
		JPServerTransport.ClientMessageArgs received = Next(messages);
		assertEquals(5, received.Index);
		assertTrue(received.ClientAddress, received.ClientAddress.startsWith("127.0.0.1:"));
		assertEquals(21, Fields(received.Message, received.MessageLength).get((short) 1));
		JPClientTransport.TransportResultArgs result = Next(results);
		assertNull(result.Exception);
		assertEquals(5, result.Index);
		assertEquals(42, replyFields.get((short) 1));
		assertEquals("text", replyFields.get((short) 2));
	}

	@Test
	public void CommandAndReplyRoundTrip() throws Exception {
		RoundTrip(JPServerTransportFactory.SocketServer, JPClientTransportFactory.SocketClient);
	}

	@Test
	public void ZippedCommandAndReplyRoundTrip() throws Exception {
		RoundTrip(JPServerTransportFactory.ZipSocketServer, JPClientTransportFactory.ZipSocketClient);
	}

	@Test
	public void ErrorRepliesReachTheClient() throws Exception {
		StartServer(JPServerTransportFactory.SocketServer, 60000);
		StartClient(JPClientTransportFactory.SocketClient);

		// Installed after the client has started; it takes effect from the next message.
		handler = (sender, args) -> {
			try {
				server.SendResponse(args.Client, args.Index, args.Id, new ProtocolException(ErrorCode.ErrorParameter, "bad value"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		Send(1);
		JPClientTransport.TransportResultArgs result = Next(results);
		assertEquals(ErrorCode.ErrorParameter, result.Exception.ErrorCode);
		assertEquals("bad value", result.Exception.getMessage());

		// a handler that throws: the server answers with an internal error
		handler = (sender, args) -> {
			throw new IllegalStateException("handler failed");
		};
		Send(2);
		assertEquals(ErrorCode.ErrorInternal, Next(results).Exception.ErrorCode);
		// Neither error reply carries fields, so the reply field callback never fills the map.
		assertTrue(replyFields.isEmpty());
	}

	@Test
	public void UnansweredCommandTimesOutThroughOnResponse() throws Exception {
		StartServer(JPServerTransportFactory.SocketServer, 60000);
		StartClient(JPClientTransportFactory.SocketClient);
		handler = (sender, args) -> {
		};
		BlockingQueue<JPClientTransport.TransportResponseArgs> responses = new LinkedBlockingQueue<>();
		client.OnResponse.Add((sender, args) -> responses.add(args));
		((com.calbetor.protocol.transport.client.AsyncClientTransport) client).RecvTimeout = 1;

		Send(1);
		JPClientTransport.TransportResponseArgs response = Next(responses);
		assertEquals(ErrorCode.ErrorTimeout, response.Args.Exception.ErrorCode);
		assertNotNull(response.Handler);
		assertTrue(results.isEmpty());
	}

	@Test
	public void ServerPushesAMessage() throws Exception {
		StartServer(JPServerTransportFactory.SocketServer, 60000);
		BlockingQueue<JPClientTransport.ServerCommandArgs> pushed = new LinkedBlockingQueue<>();
		// The connection object from the server's connect event is the target that SendMessage
		// needs.
		Object connection = StartClient(JPClientTransportFactory.SocketClient).Client;
		client.OnServerCommand.Add((sender, args) -> pushed.add(args));

		JPBuffer b = Pack(8);
		server.SendMessage(connection, (short) 9, b.GetBuffer(), b.GetLength());
		JPClientTransport.ServerCommandArgs args = Next(pushed);
		assertEquals(9, args.Index);
		assertEquals(8, Fields(args.Data, args.DataLength).get((short) 1));
	}

	@Test
	public void DisconnectsAreReportedOnBothSides() throws Exception {
		StartServer(JPServerTransportFactory.SocketServer, 60000);
		StartClient(JPClientTransportFactory.SocketClient);
		// Stopping the client must produce a disconnect event on the server that still carries the
		// client's address.
		client.Stop();
		JPServerTransport.ClientConnectionArgs gone = Next(connections);
		assertFalse(gone.Connected);
		assertTrue(gone.ClientAddress.startsWith("127.0.0.1:"));

		BlockingQueue<JPClientTransport.ConnectionArgs> links = new LinkedBlockingQueue<>();
		client.OnConnection.Add((sender, args) -> links.add(args));
		// The same client object is restarted after OnConnection is added. Stopping the server
		// then reports a disconnect on both sides.
		client.Start("tcp://127.0.0.1:" + port, 2, 0);
		assertTrue(Next(connections).Connected);
		server.Stop();
		assertFalse(Next(links).Connected);
		assertFalse(Next(connections).Connected);
	}

	@Test
	public void AClientAcceptedWhileStoppingIsDisconnected() throws Exception {
		StartServer(JPServerTransportFactory.SocketServer, 60000);
		CountDownLatch release = new CountDownLatch(1);
		// The first handler has already queued the connect event; this one blocks the event until
		// release, so Stop begins while a client is mid-accept.
		server.OnClientConnected.Add((sender, args) -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		try (Socket raw = new Socket("127.0.0.1", port)) {
			raw.setSoTimeout(5000);
			assertTrue(Next(connections).Connected);
			Thread stopping = new Thread(server::Stop);
			stopping.start();
			// The sleep lets Stop get under way before the connect handler returns. The server
			// must then report a disconnect and close the raw socket, so read gives -1.
			Thread.sleep(300);
			release.countDown();
			stopping.join(5000);
			assertFalse(Next(connections).Connected);
			assertEquals(-1, raw.getInputStream().read());
		}
	}

	@Test
	public void HandlersMayRemoveThemselvesWhileHandled() {
		JPDelegate<String> delegate = new JPDelegate<>();
		int[] calls = new int[1];
		delegate.Add(new JPDelegate.EventHandler<String>() {
			public void OnEvent(Object sender, String args) {
				calls[0]++;
				// Removing itself while being handled leaves the handler called once over the two
				// Handle calls.
				delegate.Remove(this);
			}
		});
		delegate.Handle(null, "once");
		delegate.Handle(null, "twice");
		assertEquals(1, calls[0]);
	}

	@Test
	public void ZippedSocketReportsDataThatIsNotCompressed() {
		try {
			// The bytes are not compressed data, so Decode must throw a RuntimeException.
			new ZippedIp4Socket().Decode(new byte[] { 5, 0, 0, 0, 1, 2, 3, 4, 5 }, new int[] { 9 });
			fail("decoded data that is not compressed");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void IdleAndBadChecksumClientsAreDropped() throws Exception {
		// With a 1000 ms keep-alive and nothing sent, the server drops the idle client, so its
		// next event is a disconnect.
		StartServer(JPServerTransportFactory.SocketServer, 1000);
		StartClient(JPClientTransportFactory.SocketClient);
		assertFalse(Next(connections).Connected);

		try (Socket raw = new Socket("127.0.0.1", port)) {
			raw.setSoTimeout(5000);
			assertTrue(Next(connections).Connected);
			// The server rejects these nine header bytes, reports a disconnect and closes the
			// socket.
			raw.getOutputStream().write(new byte[] { 1, 0, 0, 0, 1, 0, 0, 0, 99 });
			assertFalse(Next(connections).Connected);
			assertEquals(-1, raw.getInputStream().read());
		}
	}

	@Test
	public void PacketsLongerThanTheLimitDropTheLink() throws Exception {
		// a header with a valid checksum: index 1, id 0, length 0x7fffffff
		byte[] header = { 1, 0, 0, 0, -1, -1, -1, 127, 125 };
		StartServer(JPServerTransportFactory.SocketServer, 60000);
		try (Socket raw = new Socket("127.0.0.1", port)) {
			assertTrue(Next(connections).Connected);
			// The same oversized header is sent first to the server and then, from a plain
			// ServerSocket, to a client. Both sides drop the link.
			raw.getOutputStream().write(header);
			assertFalse(Next(connections).Connected);
		}

		BlockingQueue<JPClientTransport.ConnectionArgs> links = new LinkedBlockingQueue<>();
		client = JPClientTransportFactory.CreateTransport(JPClientTransportFactory.SocketClient, JPBufferFactory.BinaryBuffer);
		client.OnConnection.Add((sender, args) -> links.add(args));
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			client.Start("tcp://127.0.0.1:" + peer.getLocalPort(), 2, 0);
			try (Socket raw = peer.accept()) {
				raw.getOutputStream().write(header);
				assertFalse(Next(links).Connected);
			}
		}
	}

	@Test
	public void StartFailsWithoutAPeerOrOnAPortInUse() throws Exception {
		StartServer(JPServerTransportFactory.SocketServer, 60000);
		try {
			// A second server on a port already in use must throw IOException.
			JPServerTransportFactory.CreateTransport(JPServerTransportFactory.SocketServer, JPBufferFactory.BinaryBuffer)
					.Start(String.valueOf(port), 60000);
			fail("started on a port in use");
		} catch (IOException expected) {
		}
		client = JPClientTransportFactory.CreateTransport(JPClientTransportFactory.SocketClient, JPBufferFactory.BinaryBuffer);
		try {
			// Connecting where nothing listens throws IOException and leaves the client not
			// started.
			client.Start("tcp://127.0.0.1:" + SocketJniTest.FreePort(), 1, 0);
			fail("connected where nothing listens");
		} catch (IOException expected) {
		}
		assertFalse(client.IsStarted());
	}
}
