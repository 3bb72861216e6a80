/*
 * Tests the KCP engine without sockets: Link implements ISendMsg, keeping each output buffer and
 * optionally dropping every Nth one, and deliver feeds the kept buffers to the peer's input and
 * releases them. Time is handed to update explicitly, so the loop moves a simulated clock forward
 * 10 ms per step, and received messages are drained by peekSize and receive.
 */
package gamebase.net.udp.kcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The engine alone: two KCPs joined by an in-memory link, driven on a simulated clock.
 */
public class KCPTest {

	/**
	 * Keeps what a KCP outputs; drops every dropEvery-th datagram when dropEvery > 0.
	 */
	static class Link implements ISendMsg {
		List<ByteBuf> sent = new ArrayList<ByteBuf>();
		int dropEvery;
		int count;
		int dropped;

		@Override
		public void sendMsg(ByteBuf data, KCP kcp) {
			// count grows only while dropping is on; with dropEvery 3, the 3rd, 6th, 9th and later
			// datagrams are released, not kept.
			if (dropEvery > 0 && ++count % dropEvery == 0) {
				dropped++;
				data.release();
			} else {
				sent.add(data);
			}
		}

		@Override
		public void sendMsgSrcData(ByteBuf data, KCP kcp) {
			// Source data is only released, never passed to the peer.
			data.release();
		}

		/**
		 * Hands every kept datagram to the peer and releases it, as KCPChannel does.
		 */
		void deliver(KCP to) {
			for (ByteBuf data : sent) {
				// The peer must accept each datagram with 0; any refusal fails the test.
				assertEquals(0, to.input(data));
				data.release();
			}
			sent.clear();
		}
	}

	static KCP newKCP(Link link, long conv) {
		KCP kcp = new KCP(link, null);
		kcp.setConv(conv);
		// The same settings as the socket test: nodelay 1, interval 10, resend 2, nc 1; the mtu of
		// 200 splits longer messages into several segments.
		kcp.noDelay(1, 10, 2, 1);
		kcp.setMtu(200);
		return kcp;
	}

	static ByteBuf buf(String s) {
		return Unpooled.copiedBuffer(s, StandardCharsets.UTF_8);
	}

	@Test
	public void inputRefusesAnotherConvAndTruncatedSegments() {
		Link link = new Link();
		KCP a = newKCP(link, 1L << 40);
		a.update(0);
		assertEquals(0, a.send(buf("hello")));
		a.flush();
		assertEquals(1, link.sent.size());
		ByteBuf segment = link.sent.get(0);

		KCP other = newKCP(new Link(), 1);
		assertTrue(other.input(segment.duplicate()) < 0);
		KCP b = newKCP(new Link(), 1L << 40);
		// A segment one byte short is refused, as is a 20-byte prefix, and peekSize stays -1
		// because nothing was queued.
		assertTrue(b.input(segment.slice(0, segment.readableBytes() - 1)) < 0);
		assertTrue(b.input(segment.slice(0, 20)) < 0);
		assertEquals(-1, b.peekSize());
		// the same segment whole is taken
		assertEquals(0, b.input(segment.duplicate()));
		// peekSize is 5, the length of "hello", once the whole segment is accepted.
		assertEquals(5, b.peekSize());

		// The segment was never delivered through Link, so the test releases it itself.
		segment.release();
		a.release();
		b.release();
	}

	@Test
	public void updateResendsLostSegmentsAndMessagesArriveWholeInOrder() {
		Link ab = new Link();
		Link ba = new Link();
		ab.dropEvery = 3;
		ba.dropEvery = 4;
		KCP a = newKCP(ab, 7);
		KCP b = newKCP(ba, 7);
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 30; i++) {
			StringBuilder msg = new StringBuilder();
			// Message i is at least i * 37 + 1 characters long: message 0 is "0-0,", while message
			// 29 needs at least 1074 and spans several 200-byte segments.
			while (msg.length() < i * 37 + 1) {
				msg.append(i).append('-').append(msg.length()).append(',');
			}
			expected.add(msg.toString());
			assertEquals(0, a.send(buf(msg.toString())));
		}

		List<String> got = new ArrayList<String>();
		// At most 6000 steps of simulated time, stopping as soon as every message has arrived.
		for (long now = 0; now < 60000 && got.size() < expected.size(); now += 10) {
			a.update(now);
			b.update(now);
			ab.deliver(b);
			ba.deliver(a);
			// Drains each complete message now ready at b, reading exactly peekSize bytes of each.
			for (int n; (n = b.peekSize()) > 0;) {
				ByteBuf message = Unpooled.buffer(n);
				assertEquals(n, b.receive(message));
				got.add(message.toString(StandardCharsets.UTF_8));
			}
		}
		assertEquals(expected, got);
		// Checks that losses really happened on both links, so the ordered result shows that
		// update resent the dropped segments.
		assertTrue(ab.dropped > 0 && ba.dropped > 0);
		a.release();
		b.release();
	}
}
