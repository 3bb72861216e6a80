/*
 * Runs a KCPServer and a KCPClient over UDP loopback with the same config, whose listener stores
 * each message's text in a per-side queue and records each channel it is told of in serverChannel.
 * start sends "hello" and waits for it, so the server has created its channel before any test
 * replies through serverChannel. The tests check whole, ordered delivery both ways for small and
 * multi-segment messages, frames sent with full and with partial redundancy, a listener that
 * throws, and the release of a datagram whose sign the client does not handle.
 */
package gamebase.net.udp.kcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A KCPServer and a KCPClient on loopback, configured as KCPServer.main and KCPClient.main are.
 */
public class KCPServerClientTest {

	private KCPServer server;
	private KCPClient client;
	private BlockingQueue<String> serverGot = new LinkedBlockingQueue<String>();
	private BlockingQueue<String> clientGot = new LinkedBlockingQueue<String>();
	/**
	 * Volatile so the test thread sees the channel the listener stored.
	 */
	private volatile KCPChannel serverChannel;

	private KCPConfig config(final BlockingQueue<String> got) {
		// mtu 512 means the 1500- and 20000-character messages in the tests must be split into
		// many segments and put back together.
		return KCPConfig.newConfig().nodelay(1).interval(10).resend(2).nc(1).minRto(10).sndwnd(64).rcvwnd(512).mtu(512).idleTimeForRead(10000L).workerSize(1)
				.eventLoopThreadCount(1).listener(new KCPListenerAdapter() {

					@Override
					public void channelCreated(KCPChannel channel) {
						serverChannel = channel;
					}

					@Override
					public void messageReceived(KCPChannel channel, ByteBuf message) {
						String text = message.toString(StandardCharsets.UTF_8);
						got.add(text);
						// The text is copied out and the buffer released before the optional
						// throw, so it is released either way.
						message.release();
						// Throwing for messages starting with "throw" lets a test check that one
						// failing listener call does not stop later frames.
						if (text.startsWith("throw")) {
							throw new IllegalStateException(text);
						}
					}
				});
	}

	private static ByteBuf buf(String s) {
		return Unpooled.copiedBuffer(s, StandardCharsets.UTF_8);
	}

	private static String big(char tag, int length) {
		StringBuilder sb = new StringBuilder();
		// Appends tag, current length and a comma until the length is reached, so it may run a
		// little over: big('a', 5) gives "a0," then "a0,a3,", 6 characters.
		while (sb.length() < length) {
			sb.append(tag).append(sb.length()).append(',');
		}
		return sb.toString();
	}

	private String take(BlockingQueue<String> got) throws InterruptedException {
		// Null after 10 seconds, which makes the calling assertEquals fail.
		return got.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Starts both ends; the client's first message makes the server create its channel.
	 */
	@Before
	public void start() throws Exception {
		// Binding port 0 yields a free UDP port, which is released for the server to bind.
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		server = new KCPServer(config(serverGot).port(port));
		assertTrue(server.start());
		client = new KCPClient(config(clientGot), 42);
		client.init(new InetSocketAddress("127.0.0.1", port));
		client.start();
		client.send(buf("hello"));
		// Waiting for "hello" makes sure the server has created its channel, which assertNotNull
		// then checks.
		assertEquals("hello", take(serverGot));
		assertNotNull(serverChannel);
	}

	@After
	public void stop() {
		// The client is closed before its KCPChannel and the server.
		client.close();
		client.getKcp().close();
		server.close();
	}

	@Test
	public void messagesBothWaysArriveWholeAndInOrder() throws Exception {
		List<String> messages = Arrays.asList("one", "two", big('a', 1500), "three", big('b', 20000), "four");
		for (String m : messages) {
			client.send(buf(m));
			// Sends in both directions interleave, so each side's stream is checked while the
			// other is busy too.
			serverChannel.send(buf("re:" + m));
		}
		for (String m : messages) {
			assertEquals(m, take(serverGot));
			assertEquals("re:" + m, take(clientGot));
		}
	}

	@Test
	public void redundancyFramesArriveInOrderBothWays() throws Exception {
		KCPChannel clientChannel = client.getKcp();
		for (int i = 1; i <= 6; i++) {
			// Even numbers go with full redundancy and odd with partial, so the receiving side
			// gets both kinds mixed in one ordered stream.
			if (i % 2 == 0) {
				clientChannel.sendAllRedundancy(buf("c" + i));
				serverChannel.sendAllRedundancy(buf("s" + i));
			} else {
				clientChannel.sendPartRedundancy(buf("c" + i));
				serverChannel.sendPartRedundancy(buf("s" + i));
			}
		}
		for (int i = 1; i <= 6; i++) {
			assertEquals("c" + i, take(serverGot));
			assertEquals("s" + i, take(clientGot));
		}
	}

	@Test
	public void aThrowingListenerGetsARedundancyFrameOnceAndLaterFramesStillArrive() throws Exception {
		client.getKcp().sendAllRedundancy(buf("throw once"));
		client.getKcp().sendAllRedundancy(buf("after"));
		assertEquals("throw once", take(serverGot));
		// The next message is "after", so "throw once" was handed to the listener exactly once.
		assertEquals("after", take(serverGot));
	}

	@Test
	public void aDatagramWithAnUnknownSignIsReleased() {
		// Its first byte is 9, a sign the client does not handle, followed by an 8-byte
		// little-endian long.
		ByteBuf content = Unpooled.buffer().writeByte(9).writeLongLE(42);
		client.onReceive(new DatagramPacket(content, new InetSocketAddress("127.0.0.1", 1)));
		// A reference count of 0 shows onReceive released the buffer it did not handle.
		assertEquals(0, content.refCnt());
	}
}
