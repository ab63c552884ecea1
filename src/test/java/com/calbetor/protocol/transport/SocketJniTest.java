/*
 * Tests the socket layer directly on loopback. They cover a TCP connect and accept carrying one
 * framed packet, raw ByteBuffer transfers through getChannel, SelectRead waiting with no
 * descriptors, and end-of-stream and closed-socket behaviour. They also check failing connect and
 * bind, and a UDP read that records the sender's address and port.
 */
package com.calbetor.protocol.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketJniTest {
	/**
	 * Binds port 0 and closes the socket so a free port number is returned; TransportTest uses it
	 * too.
	 */
	static int FreePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void ConnectsAcceptsAndCarriesAPacket() throws Exception {
		int port = FreePort();
		Ip4Socket server = new Ip4Socket();
		server.Bind(port);
		Ip4Socket client = new Ip4Socket();
		client.Connect("tcp://127.0.0.1:" + port, 2, 0);
		JPSocket peer = server.Accept();
		assertNotNull(peer);
		// The peer address must read as the loopback address, a colon and a nonzero port.
		assertTrue(peer.GetAddress(), peer.GetAddress().matches("127\\.0\\.0\\.1:[1-9][0-9]*"));

		// Sends payload {7, 8, 9} with index 3 and id 4. Read later fills the one-element arrays
		// with the index, the id and the length.
		client.Write((short) 3, (short) 4, new byte[] { 7, 8, 9 }, 3);
		// The timeout is in microseconds, as the later check shows: 50000 must take at least 40
		// ms, so 2000000 allows two seconds.
		assertEquals(Collections.singletonList(peer), server.SelectRead(Collections.singletonList(peer), 2000000));
		short[] index = new short[1], id = new short[1];
		int[] len = new int[1];
		// The returned array holds one byte beyond the three-byte payload, while len reports 3.
		assertArrayEquals(new byte[] { 7, 8, 9, 24 }, peer.Read(index, id, len));
		assertEquals(3, index[0]);
		assertEquals(4, id[0]);
		assertEquals(3, len[0]);

		// a ByteBuffer carries only the bytes between its position and limit
		ByteBuffer out = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5 });
		out.position(1);
		out.limit(3);
		// Only positions 1 and 2 lie between position and limit, so the bytes 2 and 3 are written
		// and the count is 2.
		assertEquals(2, client.getChannel().Write(out));
		ByteBuffer in = ByteBuffer.allocate(6);
		in.position(2);
		in.limit(5);
		// The read starts at position 2 of the buffer, which leaves indices 2 and 3 filled and the
		// rest zero.
		assertEquals(2, ((Ip4Socket) peer).getChannel().Read(in));
		assertArrayEquals(new byte[] { 0, 0, 2, 3, 0, 0 }, in.array());

		// no descriptors: SelectRead still waits its timeout
		long start = System.nanoTime();
		assertTrue(server.SelectRead(new ArrayList<JPSocket>(), 50000).isEmpty());
		assertTrue(System.nanoTime() - start >= 40000000L);

		// the peer's end of stream reads as available, then -1
		client.Close();
		// After the client closes, the peer counts as readable and Available is true, but Read
		// returns -1 for end of stream.
		assertTrue(server.SelectRead(Collections.singletonList(peer), 2000000).contains(peer));
		assertTrue(peer.Available());
		assertEquals(-1, peer.Read(new byte[4], 0, 4));

		// a closed socket's Available throws: the client's receive thread ends through it
		peer.Close();
		try {
			peer.Available();
			fail("Available on a closed socket");
		} catch (IOException expected) {
		}
		server.Close();
	}

	@Test
	public void ConnectAndBindFail() throws Exception {
		int port = FreePort();
		try {
			new Ip4Socket().Connect("tcp://127.0.0.1:" + port, 1, 0);
			fail("connected where nothing listens");
		} catch (IOException expected) {
		}

		Ip4Socket first = new Ip4Socket();
		first.Bind(port);
		try {
			new Ip4Socket().Bind(port);
			fail("bound a port in use");
		} catch (IOException expected) {
		} finally {
			first.Close();
		}
	}

	@Test
	public void ReadsADatagramWithItsSender() throws Exception {
		int port = FreePort();
		SocketJni udp = new SocketJni();
		udp.startUdp(port);
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			byte[] msg = "hello".getBytes("UTF-8");
			sender.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("127.0.0.1"), port));

			byte[] data = new byte[64];
			assertEquals(5, udp.ReadFrom(data, 0, data.length));
			assertEquals("hello", new String(data, 0, 5, "UTF-8"));
			assertEquals("127.0.0.1", udp.udpAddress);
			// The mask reads the stored port as an unsigned 16-bit value before it is compared.
			assertEquals(sender.getLocalPort(), udp.udpPort & 0xFFFF);
		} finally {
			udp.Close();
		}
	}
}
