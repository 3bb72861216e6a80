package gamebase.net.udp.kcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The KCP engine: the ARQ protocol of ikcp (fragmentation, acks, timeout and fast resend,
 * congestion window, window probing).
 * <p>
 * A segment header is little-endian: conv(8) cmd(1) frg(1) wnd(2) ts(4) sn(4) una(4) len(4), 28
 * bytes, conv being 4 bytes wider than in ikcp. Time is in milliseconds and comes only from
 * update(now); sn and ts compare with 32-bit wraparound. Not thread safe: one thread drives it.
 */
public class KCP {
	private static Logger logger = LoggerFactory.getLogger(KCP.class);

	private static final int IKCP_RTO_NDL = 30; // minimum rto with nodelay
	public static final int IKCP_RTO_MIN = 100; // minimum rto without nodelay
	private static final int IKCP_RTO_DEF = 200;
	/**
	 * Upper bound of the rto, also of a segment's rto after timeout backoff; set it before start.
	 */
	public static int IKCP_RTO_MAX = 60000;
	private static final int IKCP_CMD_PUSH = 81; // data
	private static final int IKCP_CMD_ACK = 82; // ack
	private static final int IKCP_CMD_WASK = 83; // window probe (ask)
	private static final int IKCP_CMD_WINS = 84; // window size (tell)
	private static final int IKCP_ASK_SEND = 1;
	private static final int IKCP_ASK_TELL = 2;
	public static final int IKCP_WND_SND = 32;
	/**
	 * The receive window is never smaller, and a message must have fewer fragments than this.
	 */
	public static final int IKCP_WND_RCV = 128;
	public static final int IKCP_MTU_DEF = 1400;
	public static final int IKCP_INTERVAL = 100;
	private static final int IKCP_OVERHEAD = 28;
	private static final int IKCP_THRESH_INIT = 2;
	private static final int IKCP_THRESH_MIN = 2;
	private static final int IKCP_PROBE_INIT = 7000; // first wait before probing a zero window
	private static final int IKCP_PROBE_LIMIT = 120000; // longest wait between probes
	private static final int IKCP_FASTACK_LIMIT = 5; // a segment is fast resent while xmit <= this

	private long conv;
	private int mtu = IKCP_MTU_DEF;
	private int mss = IKCP_MTU_DEF - IKCP_OVERHEAD;
	/**
	 * First unacked sn; it equals sndNxt when nothing is in flight.
	 */
	private int sndUna;
	private int sndNxt;
	/**
	 * Next sn expected in order; it is also the una sent to the peer.
	 */
	private int rcvNxt;
	private int ssthresh = IKCP_THRESH_INIT;
	private int rxRttval;
	private int rxSrtt;
	private int rxRto = IKCP_RTO_DEF;
	private int rxMinrto = IKCP_RTO_MIN;
	private int sndWnd = IKCP_WND_SND;
	private int rcvWnd = IKCP_WND_RCV;
	private int rmtWnd = IKCP_WND_RCV;
	/**
	 * Starts at 0 and is raised to 1 at the end of the first flush.
	 */
	private int cwnd;
	/**
	 * Byte count that cwnd grows against in congestion avoidance.
	 */
	private int incr;
	private int probe;
	private int current;
	private int interval = IKCP_INTERVAL;
	private int tsFlush = IKCP_INTERVAL;
	private int nodelay;
	private boolean updated;
	private int tsProbe;
	private int probeWait;
	private int fastresend;
	private boolean nocwnd;
	private boolean stream;
	private long nextUpdate;

	private final ArrayDeque<Segment> sndQueue = new ArrayDeque<Segment>();
	private final ArrayDeque<Segment> rcvQueue = new ArrayDeque<Segment>();
	private final LinkedList<Segment> sndBuf = new LinkedList<Segment>();
	private final LinkedList<Segment> rcvBuf = new LinkedList<Segment>();
	/**
	 * Acks still to send, as sn, ts pairs.
	 */
	private int[] acklist = new int[16];
	private int ackcount;

	private ISendMsg output;
	private Object user;

	public KCP(ISendMsg output, InetSocketAddress user) {
		this.output = output;
		this.user = user;
	}

	/**
	 * A segment; it owns its data buffer.
	 */
	private static class Segment {
		private int cmd;
		private int frg;
		private int wnd;
		private int ts;
		private int sn;
		private int una;
		private int resendts;
		private int rto;
		private int fastack;
		private int xmit;
		private ByteBuf data;

		private Segment(ByteBuf data) {
			this.data = data;
		}

		private int len() {
			return data == null ? 0 : data.readableBytes();
		}

		private void release() {
			if (data != null) {
				data.release();
				data = null;
			}
		}
	}

	/**
	 * The subtraction wraps in 32 bits, so its sign gives the order while the two values are less
	 * than 2^31 apart; itimediff(5, -2) is 7 even when -2 stands for 0xFFFFFFFE.
	 */
	private static int itimediff(int later, int earlier) {
		return later - earlier;
	}

	/**
	 * Size of the next whole message, or -1 when none is ready.
	 */
	public int peekSize() {
		Segment seg = rcvQueue.peek();
		if (seg == null) {
			return -1;
		}
		if (seg.frg == 0) {
			return seg.len();
		}
		// Fragments count down to 0, so the first one's frg + 1 is the message's segment count;
		// with frg 2, three segments must be queued.
		if (rcvQueue.size() < seg.frg + 1) {
			return -1;
		}
		int length = 0;
		for (Segment item : rcvQueue) {
			length += item.len();
			if (item.frg == 0) {
				break;
			}
		}
		return length;
	}

	/**
	 * Writes the next whole message into buffer.
	 * 
	 * @return its length; -1 nothing received, -2 message not complete, -3 buffer too small
	 */
	public int receive(ByteBuf buffer) {
		if (rcvQueue.isEmpty()) {
			return -1;
		}
		int peekSize = peekSize();
		if (peekSize < 0) {
			return -2;
		}
		if (peekSize > buffer.maxWritableBytes()) {
			return -3;
		}
		// Taken before draining, since the drain is what frees the room.
		boolean recover = rcvQueue.size() >= rcvWnd;

		// merge the fragments
		int len = 0;
		while (!rcvQueue.isEmpty()) {
			Segment seg = rcvQueue.poll();
			len += seg.len();
			if (seg.data != null) {
				buffer.writeBytes(seg.data);
			}
			int frg = seg.frg;
			seg.release();
			if (frg == 0) {
				break;
			}
		}

		// The queue was capped at rcvWnd, so in-order segments may be waiting in rcvBuf.
		moveToRcvQueue();

		// the receive queue was full and has room again: tell the peer
		if (rcvQueue.size() < rcvWnd && recover) {
			probe |= IKCP_ASK_TELL;
		}
		return len;
	}

	/**
	 * Queues a message; the buffer is taken over and released here, on error too.
	 * 
	 * @return 0; -1 empty message, -2 it needs IKCP_WND_RCV fragments or more
	 */
	public int send(ByteBuf buffer) {
		if (buffer.readableBytes() == 0) {
			// the peer could not take an empty message out (peekSize 0) and it would block the rest
			buffer.release();
			return -1;
		}

		// stream mode first fills up the last queued segment
		if (stream && !sndQueue.isEmpty()) {
			Segment last = sndQueue.peekLast();
			int oldLen = last.len();
			if (oldLen < mss) {
				int extend = Math.min(buffer.readableBytes(), mss - oldLen);
				// A new buffer is built because the old data may be a slice of the caller's
				// buffer.
				ByteBuf data = PooledByteBufAllocator.DEFAULT.buffer(oldLen + extend);
				if (last.data != null) {
					data.writeBytes(last.data);
				}
				data.writeBytes(buffer, extend);
				last.release();
				last.data = data;
			}
			if (buffer.readableBytes() == 0) {
				buffer.release();
				return 0;
			}
		}

		int len = buffer.readableBytes();
		// With mtu 1400, mss is 1372, and 3000 bytes make (3000 + 1371) / 1372 = 3 fragments.
		int count = len <= mss ? 1 : (len + mss - 1) / mss;
		// The receive window is never below IKCP_WND_RCV, so a whole message always fits the
		// peer's receive queue.
		if (count >= IKCP_WND_RCV) {
			buffer.release();
			return -2;
		}

		for (int i = 0; i < count; i++) {
			int size = Math.min(buffer.readableBytes(), mss);
			// Each retained slice holds its own reference, so releasing buffer below leaves the
			// slices' bytes alive.
			Segment seg = new Segment(buffer.readRetainedSlice(size));
			// In stream mode every segment is a message of its own.
			seg.frg = stream ? 0 : count - i - 1;
			sndQueue.add(seg);
		}
		buffer.release();
		return 0;
	}

	/**
	 * Updates srtt, rttval and rto with one round trip time.
	 */
	private void updateAck(int rtt) {
		// First sample. Later ones with srtt 100, rttval 20, rtt 140 and interval 100 give rttval
		// 25, srtt 105, rto 105 + max(100, 100) = 205.
		if (rxSrtt == 0) {
			rxSrtt = rtt;
			rxRttval = rtt / 2;
		} else {
			int delta = Math.abs(rtt - rxSrtt);
			rxRttval = (3 * rxRttval + delta) / 4;
			rxSrtt = (7 * rxSrtt + rtt) / 8;
			if (rxSrtt < 1) {
				rxSrtt = 1;
			}
		}
		int rto = rxSrtt + Math.max(interval, 4 * rxRttval);
		rxRto = Math.min(Math.max(rxMinrto, rto), IKCP_RTO_MAX);
	}

	private void shrinkBuf() {
		sndUna = sndBuf.isEmpty() ? sndNxt : sndBuf.getFirst().sn;
	}

	private void parseAck(int sn) {
		// Only sn in [sndUna, sndNxt) can match a segment in flight.
		if (itimediff(sn, sndUna) < 0 || itimediff(sn, sndNxt) >= 0) {
			return;
		}
		for (Iterator<Segment> it = sndBuf.iterator(); it.hasNext();) {
			Segment seg = it.next();
			if (sn == seg.sn) {
				it.remove();
				seg.release();
				break;
			}
			// sndBuf is in sn order, so nothing later can match.
			if (itimediff(sn, seg.sn) < 0) {
				break;
			}
		}
	}

	private void parseUna(int una) {
		for (Iterator<Segment> it = sndBuf.iterator(); it.hasNext();) {
			Segment seg = it.next();
			// una means every sn below it was received.
			if (itimediff(una, seg.sn) > 0) {
				it.remove();
				seg.release();
			} else {
				break;
			}
		}
	}

	/**
	 * Each unacked segment before sn has been skipped once more.
	 */
	private void parseFastack(int sn) {
		if (itimediff(sn, sndUna) < 0 || itimediff(sn, sndNxt) >= 0) {
			return;
		}
		for (Segment seg : sndBuf) {
			if (itimediff(sn, seg.sn) < 0) {
				break;
			} else if (sn != seg.sn) {
				seg.fastack++;
			}
		}
	}

	private void ackPush(int sn, int ts) {
		// Doubles the array whenever the next pair would not fit.
		if (ackcount * 2 + 2 > acklist.length) {
			int[] bigger = new int[acklist.length * 2];
			System.arraycopy(acklist, 0, bigger, 0, ackcount * 2);
			acklist = bigger;
		}
		acklist[ackcount * 2] = sn;
		acklist[ackcount * 2 + 1] = ts;
		ackcount++;
	}

	/**
	 * Puts a data segment into the receive buffer by sn, drops duplicates, then moves the in-order
	 * ones to the receive queue.
	 */
	private void parseData(Segment newseg) {
		int sn = newseg.sn;
		// Only sn in [rcvNxt, rcvNxt + rcvWnd) are kept.
		if (itimediff(sn, rcvNxt + rcvWnd) >= 0 || itimediff(sn, rcvNxt) < 0) {
			newseg.release();
			return;
		}

		boolean repeat = false;
		// Searching from the back finds the spot fastest, since new sn are usually the highest;
		// it.next() puts the iterator after seg so add inserts behind it, and an exhausted loop
		// inserts at the front.
		ListIterator<Segment> it = rcvBuf.listIterator(rcvBuf.size());
		while (it.hasPrevious()) {
			Segment seg = it.previous();
			if (seg.sn == sn) {
				repeat = true;
				break;
			}
			if (itimediff(sn, seg.sn) > 0) {
				it.next();
				break;
			}
		}
		if (repeat) {
			newseg.release();
		} else {
			it.add(newseg);
		}

		moveToRcvQueue();
	}

	private void moveToRcvQueue() {
		while (!rcvBuf.isEmpty()) {
			Segment seg = rcvBuf.getFirst();
			// Stops at the first gap or once the queue holds rcvWnd segments.
			if (seg.sn == rcvNxt && rcvQueue.size() < rcvWnd) {
				rcvBuf.removeFirst();
				rcvQueue.add(seg);
				rcvNxt++;
			} else {
				break;
			}
		}
	}

	/**
	 * Takes in a received datagram, read from conv on; data stays the caller's to release.
	 * 
	 * @return 0; -1 another conv or shorter than a header, -2 truncated data, -3 unknown command
	 */
	public int input(ByteBuf data) {
		int prevUna = sndUna;
		int maxack = 0;
		boolean flag = false;

		if (data == null || data.readableBytes() < IKCP_OVERHEAD) {
			return -1;
		}

		while (data.readableBytes() >= IKCP_OVERHEAD) {
			long conv = data.readLongLE();
			if (conv != this.conv) {
				logger.debug("input conv mismatch,conv:{},recv:{}", this.conv, conv);
				return -1;
			}
			int cmd = data.readUnsignedByte();
			int frg = data.readUnsignedByte();
			int wnd = data.readUnsignedShortLE();
			int ts = data.readIntLE();
			int sn = data.readIntLE();
			int una = data.readIntLE();
			int len = data.readIntLE();
			// A length with the high bit set reads as negative.
			if (len < 0 || data.readableBytes() < len) {
				logger.debug("input truncated,conv:{},len:{},readable:{}", conv, len, data.readableBytes());
				return -2;
			}
			if (cmd != IKCP_CMD_PUSH && cmd != IKCP_CMD_ACK && cmd != IKCP_CMD_WASK && cmd != IKCP_CMD_WINS) {
				return -3;
			}

			rmtWnd = wnd;
			parseUna(una);
			shrinkBuf();

			if (cmd == IKCP_CMD_ACK) {
				// A ts ahead of current gives no rtt sample.
				if (itimediff(current, ts) >= 0) {
					updateAck(itimediff(current, ts));
				}
				parseAck(sn);
				shrinkBuf();
				if (!flag) {
					flag = true;
					maxack = sn;
				} else if (itimediff(sn, maxack) > 0) {
					maxack = sn;
				}
			} else if (cmd == IKCP_CMD_PUSH) {
				// Duplicates below rcvNxt are acked again so the peer stops resending them, but
				// are not stored.
				if (itimediff(sn, rcvNxt + rcvWnd) < 0) {
					ackPush(sn, ts);
					if (itimediff(sn, rcvNxt) >= 0) {
						ByteBuf payload = PooledByteBufAllocator.DEFAULT.buffer(len);
						// The copy leaves the reader index alone; skipBytes below steps over the
						// payload for every command.
						payload.writeBytes(data, data.readerIndex(), len);
						Segment seg = new Segment(payload);
						seg.cmd = cmd;
						seg.frg = frg;
						seg.wnd = wnd;
						seg.ts = ts;
						seg.sn = sn;
						seg.una = una;
						parseData(seg);
					}
				}
			} else if (cmd == IKCP_CMD_WASK) {
				// the peer asks for our window: tell it at the next flush
				probe |= IKCP_ASK_TELL;
			}
			data.skipBytes(len);
		}

		// Segments are counted as skipped against the highest sn acked in this datagram.
		if (flag) {
			parseFastack(maxack);
		}

		// new data acked: grow the congestion window
		if (itimediff(sndUna, prevUna) > 0 && cwnd < rmtWnd) {
			// Slow start adds a segment per ack; after ssthresh, incr grows by about mss * mss /
			// incr and cwnd gains one when incr reaches (cwnd + 1) * mss.
			if (cwnd < ssthresh) {
				cwnd++;
				incr += mss;
			} else {
				if (incr < mss) {
					incr = mss;
				}
				incr += (mss * mss) / incr + (mss / 16);
				if ((cwnd + 1) * mss <= incr) {
					cwnd++;
				}
			}
			if (cwnd > rmtWnd) {
				cwnd = rmtWnd;
				incr = rmtWnd * mss;
			}
		}
		return 0;
	}

	private int wndUnused() {
		return rcvQueue.size() < rcvWnd ? rcvWnd - rcvQueue.size() : 0;
	}

	private void encode(ByteBuf buf, Segment seg) {
		buf.writeLongLE(conv);
		buf.writeByte(seg.cmd);
		buf.writeByte(seg.frg);
		buf.writeShortLE(seg.wnd);
		buf.writeIntLE(seg.ts);
		buf.writeIntLE(seg.sn);
		buf.writeIntLE(seg.una);
		buf.writeIntLE(seg.len());
	}

	/**
	 * Makes room for need bytes: sends buffer first when they would pass the mtu, and creates a
	 * buffer when there is none.
	 */
	private ByteBuf reserve(ByteBuf buffer, int need) {
		if (buffer != null && buffer.readableBytes() + need > mtu) {
			// The buffer is handed to output and not touched again here.
			output.sendMsg(buffer, this);
			buffer = null;
		}
		if (buffer == null) {
			buffer = PooledByteBufAllocator.DEFAULT.buffer(mtu);
		}
		return buffer;
	}

	/**
	 * Sends pending acks and window probes, moves the send queue into the send buffer as far as the
	 * window allows, and sends new, timed out and fast resent segments.
	 */
	public void flush() {
		if (!updated) {
			return;
		}
		ByteBuf buffer = null;
		// Template for acks and probes; with no data its len is 0.
		Segment seg = new Segment(null);
		seg.cmd = IKCP_CMD_ACK;
		// Advertises the free space of the receive queue.
		seg.wnd = wndUnused();
		seg.una = rcvNxt;

		// acks
		for (int i = 0; i < ackcount; i++) {
			buffer = reserve(buffer, IKCP_OVERHEAD);
			seg.sn = acklist[i * 2];
			seg.ts = acklist[i * 2 + 1];
			encode(buffer, seg);
		}
		ackcount = 0;

		// probe the peer's window while it is zero
		if (rmtWnd == 0) {
			// Waits 7000 ms first, then 10500, 15750 and so on, growing by half up to 120000.
			if (probeWait == 0) {
				probeWait = IKCP_PROBE_INIT;
				tsProbe = current + probeWait;
			} else if (itimediff(current, tsProbe) >= 0) {
				if (probeWait < IKCP_PROBE_INIT) {
					probeWait = IKCP_PROBE_INIT;
				}
				probeWait += probeWait / 2;
				if (probeWait > IKCP_PROBE_LIMIT) {
					probeWait = IKCP_PROBE_LIMIT;
				}
				tsProbe = current + probeWait;
				probe |= IKCP_ASK_SEND;
			}
		} else {
			tsProbe = 0;
			probeWait = 0;
		}
		seg.sn = 0;
		seg.ts = 0;
		if ((probe & IKCP_ASK_SEND) != 0) {
			seg.cmd = IKCP_CMD_WASK;
			buffer = reserve(buffer, IKCP_OVERHEAD);
			encode(buffer, seg);
		}
		if ((probe & IKCP_ASK_TELL) != 0) {
			seg.cmd = IKCP_CMD_WINS;
			buffer = reserve(buffer, IKCP_OVERHEAD);
			encode(buffer, seg);
		}
		probe = 0;

		// send window
		int cwndNow = Math.min(sndWnd, rmtWnd);
		if (!nocwnd) {
			cwndNow = Math.min(cwnd, cwndNow);
		}

		// Keeps the segments in flight under cwndNow.
		while (itimediff(sndNxt, sndUna + cwndNow) < 0 && !sndQueue.isEmpty()) {
			Segment newseg = sndQueue.poll();
			newseg.cmd = IKCP_CMD_PUSH;
			newseg.wnd = seg.wnd;
			newseg.ts = current;
			newseg.sn = sndNxt++;
			newseg.una = rcvNxt;
			newseg.resendts = current;
			newseg.rto = rxRto;
			newseg.fastack = 0;
			newseg.xmit = 0;
			sndBuf.add(newseg);
		}

		int resent = fastresend > 0 ? fastresend : Integer.MAX_VALUE;
		// Without nodelay the first resend waits an extra rto / 8; 25 ms with an rto of 200.
		int rtomin = nodelay == 0 ? (rxRto >> 3) : 0;
		boolean change = false;
		boolean lost = false;

		for (Segment segment : sndBuf) {
			boolean needsend = false;
			if (segment.xmit == 0) {
				needsend = true;
				segment.xmit++;
				segment.rto = rxRto;
				segment.resendts = current + segment.rto + rtomin;
			} else if (itimediff(current, segment.resendts) >= 0) {
				// timeout: resend and back off
				needsend = true;
				segment.xmit++;
				if (nodelay == 0) {
					// Nodelay 0 about doubles the rto, 200 then 400 then 800; nodelay 1 adds half
					// of the segment's rto, 200 then 300; nodelay 2 adds half of rxRto.
					segment.rto += Math.max(segment.rto, rxRto);
				} else {
					int step = nodelay < 2 ? segment.rto : rxRto;
					segment.rto += step / 2;
				}
				segment.rto = Math.min(segment.rto, IKCP_RTO_MAX);
				segment.resendts = current + segment.rto;
				lost = true;
			} else if (segment.fastack >= resent) {
				// fast resend
				if (segment.xmit <= IKCP_FASTACK_LIMIT) {
					needsend = true;
					segment.xmit++;
					segment.fastack = 0;
					segment.resendts = current + segment.rto;
					change = true;
				}
			}

			if (needsend) {
				segment.ts = current;
				segment.wnd = seg.wnd;
				segment.una = rcvNxt;
				int len = segment.len();
				buffer = reserve(buffer, IKCP_OVERHEAD + len);
				encode(buffer, segment);
				if (len > 0) {
					buffer.writeBytes(segment.data, segment.data.readerIndex(), len);
				}
			}
		}

		if (buffer != null) {
			if (buffer.readableBytes() > 0) {
				output.sendMsg(buffer, this);
			} else {
				// An unused buffer would otherwise leak from the pool.
				buffer.release();
			}
		}

		// congestion control
		if (change) {
			// After a fast resend, ssthresh is half of what is in flight and cwnd sits resent
			// segments above it.
			int inflight = sndNxt - sndUna;
			ssthresh = Math.max(inflight / 2, IKCP_THRESH_MIN);
			cwnd = ssthresh + resent;
			incr = cwnd * mss;
		}
		if (lost) {
			// After a timeout the window restarts from one segment.
			ssthresh = Math.max(cwndNow / 2, IKCP_THRESH_MIN);
			cwnd = 1;
			incr = mss;
		}
		if (cwnd < 1) {
			cwnd = 1;
			incr = mss;
		}
	}

	/**
	 * Flushes every interval.
	 * 
	 * @param now current time in milliseconds
	 */
	public void update(long now) {
		// Truncated to int; itimediff keeps differences right across the wrap.
		current = (int) now;
		if (!updated) {
			updated = true;
			tsFlush = current;
		}
		int slap = itimediff(current, tsFlush);
		// A clock jump of 10 s or more either way restarts the schedule from now.
		if (slap >= 10000 || slap < -10000) {
			tsFlush = current;
			slap = 0;
		}
		if (slap >= 0) {
			tsFlush += interval;
			// When more than an interval behind, the next flush is an interval from now rather
			// than a burst of catch-up flushes.
			if (itimediff(current, tsFlush) >= 0) {
				tsFlush = current + interval;
			}
			flush();
		}
	}

	/**
	 * When update is next due: the next flush or the earliest resend, at the latest now + interval.
	 * 
	 * @param now current time in milliseconds
	 */
	public long check(long now) {
		if (!updated) {
			return now;
		}
		int cur = (int) now;
		int flushAt = tsFlush;
		// Same clock-jump rule as update, without changing tsFlush.
		if (itimediff(cur, flushAt) >= 10000 || itimediff(cur, flushAt) < -10000) {
			flushAt = cur;
		}
		if (itimediff(cur, flushAt) >= 0) {
			return now;
		}
		int minimal = itimediff(flushAt, cur);
		for (Segment seg : sndBuf) {
			int diff = itimediff(seg.resendts, cur);
			if (diff <= 0) {
				return now;
			}
			minimal = Math.min(minimal, diff);
		}
		return now + Math.min(minimal, interval);
	}

	/**
	 * Sets the mtu; mss = mtu - IKCP_OVERHEAD.
	 * 
	 * @return 0, or -1 when mtu is too small
	 */
	public int setMtu(int mtu) {
		// 50 is the lower bound, and it already covers the header size.
		if (mtu < 50 || mtu < IKCP_OVERHEAD) {
			return -1;
		}
		this.mtu = mtu;
		this.mss = mtu - IKCP_OVERHEAD;
		return 0;
	}

	/**
	 * A negative argument leaves its setting as it is.
	 * 
	 * @param nodelay  0 normal, 1 nodelay, 2 nodelay with slower timeout backoff
	 * @param interval flush interval, kept within 10 to 5000 ms
	 * @param resend   fast resend after this many skipped acks, 0 off
	 * @param nc       1 turns congestion control off
	 */
	public int noDelay(int nodelay, int interval, int resend, int nc) {
		if (nodelay >= 0) {
			this.nodelay = nodelay;
			// Nodelay lowers the minimum rto from 100 to 30 ms.
			this.rxMinrto = nodelay != 0 ? IKCP_RTO_NDL : IKCP_RTO_MIN;
		}
		if (interval >= 0) {
			this.interval = Math.min(Math.max(interval, 10), 5000);
		}
		if (resend >= 0) {
			this.fastresend = resend;
		}
		if (nc >= 0) {
			// Only 1 turns congestion control off; any other non-negative value turns it on.
			this.nocwnd = nc == 1;
		}
		return 0;
	}

	/**
	 * Sets the send and receive windows; the receive window is at least IKCP_WND_RCV, and a value
	 * not above 0 leaves its window as it is.
	 */
	public int wndSize(int sndwnd, int rcvwnd) {
		if (sndwnd > 0) {
			this.sndWnd = sndwnd;
		}
		if (rcvwnd > 0) {
			this.rcvWnd = Math.max(rcvwnd, IKCP_WND_RCV);
		}
		return 0;
	}

	/**
	 * Releases every buffer still held.
	 */
	public void release() {
		releaseAll(sndQueue);
		releaseAll(rcvQueue);
		releaseAll(sndBuf);
		releaseAll(rcvBuf);
		ackcount = 0;
	}

	private static void releaseAll(Collection<Segment> segments) {
		for (Segment seg : segments) {
			seg.release();
		}
		segments.clear();
	}

	public long getConv() {
		return conv;
	}

	public void setConv(long conv) {
		this.conv = conv;
	}

	public void setMinRto(int minRto) {
		this.rxMinrto = minRto;
	}

	public void setStream(boolean stream) {
		this.stream = stream;
	}

	public Object getUser() {
		return user;
	}

	public void setUser(Object user) {
		this.user = user;
	}

	public ISendMsg getOutput() {
		return output;
	}

	public long getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(long nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("KCP [conv=").append(conv).append(", user=").append(user).append(", sndUna=").append(sndUna).append(", sndNxt=").append(sndNxt).append(", rcvNxt=")
				.append(rcvNxt).append(", sndQueue=").append(sndQueue.size()).append(", sndBuf=").append(sndBuf.size()).append(", rcvQueue=").append(rcvQueue.size())
				.append(", rcvBuf=").append(rcvBuf.size()).append(", rxSrtt=").append(rxSrtt).append(", rxRto=").append(rxRto).append(", cwnd=").append(cwnd)
				.append(", rmtWnd=").append(rmtWnd).append("]");
		return builder.toString();
	}
}
