/*
 * Sends one command from a client to a server over loopback TCP and prints the server's reply. The
 * test starts a binary-buffer socket server whose OnClientMessage handler parses fields 1 and 2
 * and answers with "hello " plus the name and the count doubled. It then starts a client, sends
 * command index 7 with three fields, and waits for the result callback before stopping both ends.
 * Data flows from the client's command buffer to the server handler, back through SendResponse,
 * and into the client's result and per-field callbacks.
 */
package com.calbetor.protocol;

import com.calbetor.protocol.buffer.JPBuffer;
import com.calbetor.protocol.buffer.JPBufferFactory;
import com.calbetor.protocol.transport.client.JPClientTransport;
import com.calbetor.protocol.transport.client.JPClientTransportFactory;
import com.calbetor.protocol.transport.server.JPServerTransport;
import com.calbetor.protocol.transport.server.JPServerTransportFactory;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One command from a client to a server on a loopback port, and the server's reply.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void Run() throws Exception {
		int port;
		// Binding to port 0 lets the system pick a free port, and the socket is closed at once so
		// the server transport can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}

		final JPServerTransport server = JPServerTransportFactory.CreateTransport(JPServerTransportFactory.SocketServer, JPBufferFactory.BinaryBuffer);
		server.OnClientMessage.Add((sender, msg) -> {
			// Only MessageLength bytes from offset 0 are wrapped, so just the received command is
			// parsed.
			JPBuffer command = JPBufferFactory.CreateBuffer(JPBufferFactory.BinaryBuffer, msg.Message, 0, msg.MessageLength);
			final StringBuilder name = new StringBuilder();
			// A one-element array lets the parse lambda store the count, because captured locals
			// must be effectively final.
			final int[] count = new int[1];
			command.Parse(0, (byte) 0, (b, field) -> {
				System.out.println("server received: index " + msg.Index + ", field " + field.Index + " = " + field.Value);
				if (field.Index == 1) name.append(field.Value);
				// The client writes 21 as an int, so the value arrives as an Integer and the reply
				// carries 42.
				if (field.Index == 2) count[0] = (Integer) field.Value;
			}, null);

			JPBuffer reply = JPBufferFactory.CreateBuffer(JPBufferFactory.BinaryBuffer);
			reply.Write((short) 1, "hello " + name);
			reply.Write((short) 2, count[0] * 2);
			try {
				// Echoing msg.Index and msg.Id lets the client match this reply to its pending
				// command.
				server.SendResponse(msg.Client, msg.Index, msg.Id, reply.GetBuffer(), reply.GetLength());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.Start(String.valueOf(port), 60000);

		JPClientTransport client = JPClientTransportFactory.CreateTransport(JPClientTransportFactory.SocketClient, JPBufferFactory.BinaryBuffer);
		client.Start("tcp://127.0.0.1:" + port, 5, 0);

		JPBuffer command = JPBufferFactory.CreateBuffer(JPBufferFactory.BinaryBuffer);
		command.Write((short) 1, "calbetor");
		command.Write((short) 2, 21);
		// Field 3 is only printed by the server handler and plays no part in the reply.
		command.Write((short) 3, true);
		final CountDownLatch done = new CountDownLatch(1);
		client.SendCommand((short) 7, command.GetBuffer(), command.GetLength(),
				(sender, result) -> {
					System.out.println("client result: index " + result.Index + ", exception " + result.Exception);
					done.countDown();
				},
				(sender, field) -> System.out.println("client parsed: field " + field.Index + " = " + field.Value),
				null, true);

		// await returns false after ten seconds without failing, and both ends are stopped either
		// way.
		done.await(10, TimeUnit.SECONDS);
		client.Stop();
		server.Stop();
	}
}
