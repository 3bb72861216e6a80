/*
 * Runs one KCP session plus a side protocol of redundancy frames that bypass KCP. Producers only
 * enqueue: input and send fill received and sendList, receiveRedundancy fills
 * redundancyReceivedList, and sendAllRedundancy and sendPartRedundancy fill the two send stores.
 * The periodic update then feeds KCP, delivers messages to the listener, delivers redundancy
 * payloads in sn order, resends unacknowledged frames, flushes, and handles read idle and closing.
 * Redundancy frames start with a sign byte: 1 and 3 carry sn, the sender's acknowledged sn and a
 * payload; 2 carries only that acknowledged sn; 5 carries an error code. close runs once and
 * releases every held buffer.
 */
package gamebase.net.udp.kcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KCPChannel {

	public static Logger logger = LoggerFactory.getLogger(KCPChannel.class);

	private KCP kcp;
	private KCPConfig config;
	/**
	 * Raw KCP datagrams from input, fed to kcp.input and released by update.
	 */
	private Queue<ByteBuf> received;
	/**
	 * Payloads waiting for kcp.send, which happens only inside update.
	 */
	private Queue<ByteBuf> sendList;
	/**
	 * Time of the last delivered KCP message or received redundancy frame; drives read-idle
	 * detection and the long-silence close.
	 */
	private long lastReadTime;
	/**
	 * Set whenever something is enqueued; update flushes KCP and clears it, and KCPClient.run
	 * loops without waiting while it is still set after an update.
	 */
	private volatile boolean needUpdate;
	/**
	 * compareAndSet in close makes the close work happen once even under concurrent calls.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);
	private String channelId;
	private Map<Object, Object> attributes;
	/**
	 * True between the channelReadIdle and channelUnReadIdle callbacks; while set, update sends
	 * and resends no redundancy frames.
	 */
	private volatile boolean readIdle;
	private long idleTimeForRead = 10000L;
	/**
	 * An absolute time in milliseconds, compared with System.currentTimeMillis in update, so it
	 * holds a timestamp rather than a delay.
	 */
	private long delayCloseTime;// 大于0时表示要延时关闭
	// 长连接的保护检查，防止长时间连接无流量导致端口连接资源浪费，默认10分钟触发，触发后无延时直接关闭
	public static long PROTECT_CLOSE_TIME = 10 * 60 * 1000;

	// 接收到的重传冗余数据
	private Queue<RedundancyReceiveData> redundancyReceivedList = new LinkedBlockingQueue<RedundancyReceiveData>();

	// 写方主动重传冗余
	private Queue<RedundancySendData> allRedundancySendList = new LinkedBlockingQueue<RedundancySendData>();
	// 发送端被动检测重传冗余
	private Map<Integer, RedundancySendData> partRedundancySendList = new ConcurrentSkipListMap<Integer, RedundancySendData>();

	/**
	 * Shared by both redundancy send paths, so full and part frames draw from one sn sequence
	 * whose first value is 1.
	 */
	private AtomicInteger sendSNGenerator = new AtomicInteger(0);
	/**
	 * Highest sn the peer reports as received, taken from the maxSn of incoming frames; it only
	 * grows, and stored frames at or below it are released.
	 */
	private int clientReceivedSn = 0;
	/**
	 * Sn of the last redundancy frame delivered in order from the peer; written as the
	 * acknowledgement into every outgoing redundancy frame and ACK.
	 */
	private int serverReceivedSn = 0;
	/**
	 * Next peer sn to deliver; starts at 1 to match an sn generator whose first value is 1.
	 */
	private int nextSn = 1;

	// 重传检测超时时间，默认100毫秒
	public static int SEND_TIME_OUT = 100;

	/**
	 * When true, every redundancy step is traced at error level.
	 */
	private boolean log = false;

	// 重传包发包保护阈值，超过就打印日志并释放包
	public static int PROTECT_REDUNDANCY_PACKAGE_NUM = 1000;
	// 统计各个延时分段的确认数量，调试使用
	public ConcurrentSkipListMap<Short, AtomicInteger> statsMap = new ConcurrentSkipListMap<Short, AtomicInteger>();
	/**
	 * Sum of the clamped acknowledgement times counted by onStats.
	 */
	public AtomicInteger statsTimeSum = new AtomicInteger();
	/**
	 * Static, so openStats and closeStats switch counting on or off for every channel, while each
	 * channel keeps its own statsMap.
	 */
	public static boolean stats = false;

	/**
	 * The remote address becomes the KCP's user, which KCPBase casts back to choose the datagram
	 * target; init then applies the config.
	 */
	public KCPChannel(long conv, KCPConfig config, ISendMsg out, InetSocketAddress remote) {
		this.config = config;
		this.kcp = new KCP(out, remote);
		this.kcp.setConv(conv);
		this.received = new LinkedBlockingQueue<ByteBuf>();
		this.sendList = new LinkedBlockingQueue<ByteBuf>();
		this.attributes = new HashMap<Object, Object>();
		this.lastReadTime = System.currentTimeMillis();
		this.idleTimeForRead = config.getIdleTimeForRead();

		init();
	}

	/**
	 * 初始化kcp配置
	 */
	public void init() {
		kcp.noDelay(config.getNodelay(), config.getInterval(), config.getResend(), config.getNc());
		kcp.wndSize(config.getSndwnd(), config.getRcvwnd());
		kcp.setMtu(config.getMtu());
		kcp.setMinRto(config.getMinRto());
		kcp.setStream(config.isStream());

		// Channels created while statistics are on get their buckets here; others get them only
		// through openStats.
		if (stats) {
			initStatsMap();
		}
	}

	/**
	 * 发送消息
	 */
	public void send(ByteBuf bb) {
		// Once closed, the buffer is released rather than queued, because close has already
		// released the queues and nothing would drain them.
		if (!isClosed()) {
			sendList.add(bb);
			needUpdate = true;
		} else {
			bb.release();
		}
	}

	/**
	 * 发送包含重传冗余的可靠消息
	 * 
	 * @param bb
	 */
	public synchronized void sendAllRedundancy(ByteBuf bb) {
		if (!isClosed()) {
			// Frame layout: sign 1, int sn, int serverReceivedSn as acknowledgement, then the
			// payload, so 20 payload bytes make a 29-byte frame. Nothing is sent here; update
			// sends the frame on its next non-idle pass, since lastSendTime starts at 0.
			ByteBuf data = PooledByteBufAllocator.DEFAULT.buffer(1 + 4 + 4 + bb.readableBytes());
			// 标识
			data.writeByte(1);
			// sn
			int sn = sendSNGenerator.incrementAndGet();
			data.writeInt(sn);
			// ACK
			data.writeInt(serverReceivedSn);
			// 实际数据
			data.writeBytes(bb);
			bb.release();
			RedundancySendData d = new RedundancySendData();
			d.bf = data;
			// The sn written into the frame; the method is synchronized so frames are queued in
			// sn order.
			d.sn = sn;
			allRedundancySendList.add(d);

			// Overflow drops every queued frame, not only the oldest.
			if (allRedundancySendList.size() > PROTECT_REDUNDANCY_PACKAGE_NUM) {
				logger.error("allRedundancySendList size too max,conv:{},size:{}", kcp.getConv(), allRedundancySendList.size());
				releaseAllRedundancySendList();
			}
		} else {
			bb.release();
		}
	}

	/**
	 * 发送ACK
	 */
	public void sendACK() {
		if (!isClosed()) {
			// 5 bytes: sign 2 followed by the acknowledged sn.
			ByteBuf data = PooledByteBufAllocator.DEFAULT.buffer(1 + 4);
			// 标识
			data.writeByte(2);
			// ACK
			data.writeInt(serverReceivedSn);// 表示接收到服务器最大连续的SN,包含serverReceivedSn

			// 不用通过KCP直接发包
			kcp.getOutput().sendMsgSrcData(data, kcp);
			if (log) {
				logger.error("sendACK serverReceivedSn:{}", serverReceivedSn);
			}
		}
	}

	/**
	 * Called with the sign byte already read. For signs 1 and 3 it reads sn then maxSn and keeps
	 * the buffer, positioned at the payload, for update. For sign 2 it reads maxSn and releases
	 * the buffer. Every frame counts as traffic for read-idle detection.
	 */
	public void receiveRedundancy(byte sign, ByteBuf bb) {
		if (!isClosed()) {
			RedundancyReceiveData d = new RedundancyReceiveData();
			d.sign = sign;
			if (sign == 1 || sign == 3) {
				d.sn = bb.readInt();
				d.bf = bb;
			}
			d.maxSn = bb.readInt();
			if (sign == 2) {
				bb.release();
			}
			redundancyReceivedList.add(d);

			if (log) {
				logger.error("receiveRedundancy,sign:{},sn:{},maxSn:{}", sign, d.sn, d.maxSn);
			}

			// Overflow releases and drops every pending received frame.
			if (redundancyReceivedList.size() > PROTECT_REDUNDANCY_PACKAGE_NUM) {
				logger.error("redundancyReceivedList size too max,conv:{},size:{}", kcp.getConv(), redundancyReceivedList.size());
				releaseRedundancyReceivedList();
			}

			lastReadTime = System.currentTimeMillis();
		} else {
			bb.release();
		}
	}

	/**
	 * Resends a copy of a stored part frame, at most 3 sends per frame through this method; the
	 * original stays stored until acknowledged. An sn not in the map, such as 0 or one already
	 * released, is ignored.
	 */
	public void resendData(int index) {
		RedundancySendData before = partRedundancySendList.get(index);
		if (before != null && before.count < 3) {
			kcp.getOutput().sendMsgSrcData(before.bf.copy(), kcp);
			before.count++;
		}
	}

	/**
	 * Handles a request for one sn. It is ignored when the peer already acknowledged that sn. If
	 * the frame is still stored, a copy is resent without counting toward the resend limit.
	 * Otherwise error code 1 is sent.
	 */
	public void getData(int index) {
		if (log) {
			logger.error("getData index:{}", index);
		}
		if (index <= clientReceivedSn) {
			return;
		}

		RedundancySendData before = partRedundancySendList.get(index);
		if (before != null) {
			kcp.getOutput().sendMsgSrcData(before.bf.copy(), kcp);
		} else {
			sendErrorMsg((byte) 1);
		}
	}

	public void sendErrorMsg(byte errorCode) {
		// Two bytes: sign 5, then the error code.
		ByteBuf data = PooledByteBufAllocator.DEFAULT.buffer(1 + 1);
		// 标识
		data.writeByte(5);
		// 错误码
		data.writeByte(errorCode);

		// 不用通过KCP直接发包
		kcp.getOutput().sendMsgSrcData(data, kcp);
		if (log) {
			logger.error("sendErrorMsg errorCode:{}", errorCode);
		}
	}

	public void sendPartRedundancy(ByteBuf bb) {
		if (!isClosed()) {
			// Same layout as a full frame but with sign 3. The frame is only stored here, keyed by
			// sn, and update sends it. The timestamp used by onStats is taken only while stats is
			// on.
			ByteBuf data = PooledByteBufAllocator.DEFAULT.buffer(1 + 4 + 4 + bb.readableBytes());
			// 标识
			data.writeByte(3);
			// sn
			int sn = sendSNGenerator.incrementAndGet();
			data.writeInt(sn);
			// ACK
			data.writeInt(serverReceivedSn);
			// 实际数据
			data.writeBytes(bb);
			bb.release();
			RedundancySendData d = new RedundancySendData();
			d.bf = data;
			d.sn = sn;
			// Without stats, time stays 0, so if stats is switched on later the measured time
			// exceeds Short.MAX_VALUE and lands in the catch-all bucket.
			if (stats) {
				d.time = System.currentTimeMillis();
			}
			partRedundancySendList.put(d.sn, d);
			if (log) {
				logger.error("sendPartRedundancy,sn:{}", d.sn);
			}

			if (partRedundancySendList.size() > PROTECT_REDUNDANCY_PACKAGE_NUM) {
				logger.error("partRedundancySendList size too max,conv:{},size:{}", kcp.getConv(), partRedundancySendList.size());
				releasePartRedundancySendList();
			}
		} else {
			bb.release();
		}
	}

	/**
	 * 更新状态和处理收发包，由外部定时调用
	 */
	public void update() {
		long cur = System.currentTimeMillis();
		// KCP's own clock runs only when due, and check supplies the next due time.
		if (cur >= kcp.getNextUpdate()) {
			kcp.update(cur);
			kcp.setNextUpdate(kcp.check(cur));
		}

		// An input error is reported to the listener and closes the channel, ending this pass.
		while (!received.isEmpty()) {
			ByteBuf dp = received.remove();
			int errcode = kcp.input(dp);
			dp.release();
			if (errcode != 0) {
				config.getListener().exceptionCaught(this, new IllegalStateException("input error : " + errcode));
				close();
				return;
			}
		}
		// Drains every complete message KCP holds. A positive receive count hands the buffer to
		// the listener, which then owns it; a failed receive releases it.
		for (int len; (len = kcp.peekSize()) > 0;) {
			ByteBuf bb = PooledByteBufAllocator.DEFAULT.buffer(len);
			int n = kcp.receive(bb);
			if (n > 0) {
				try {
					config.getListener().messageReceived(this, bb);
				} catch (Throwable e) {
					logger.error("messageReceived e:", e);
				}
				lastReadTime = cur;
			} else {
				bb.release();
			}

		}
		// A send error closes the channel, leaving the rest of sendList for close to release.
		while (!sendList.isEmpty()) {
			ByteBuf bb = sendList.remove();
			int errcode = kcp.send(bb);
			if (errcode != 0) {
				try {
					config.getListener().exceptionCaught(this, new IllegalStateException("send error : " + errcode));
				} catch (Throwable e) {
					logger.error("exceptionCaught e:", e);
				}
				close();
				return;
			}
		}

		// 接收数据
		if (!redundancyReceivedList.isEmpty()) {
			// One pass in arrival order, delivering a frame only when its sn equals nextSn. If sn
			// 3 arrives before sn 2 while nextSn is 2, sn 3 is skipped, sn 2 is delivered, and sn
			// 3 waits for the next update. Every frame's maxSn advances clientReceivedSn.
			for (RedundancyReceiveData d : redundancyReceivedList) {
				if (d.maxSn > clientReceivedSn) {
					if (log) {
						logger.error("redundancyReceivedList d.maxSn > clientReceivedSn,d.maxSn:{},clientReceivedSn:{}", d.maxSn, clientReceivedSn);
					}
					clientReceivedSn = d.maxSn;
				}

				// ACK frames carry nothing to deliver.
				if (d.sign == 2) {
					redundancyReceivedList.remove(d);
				} else if (d.sign == 1 || d.sign == 3) {
					if (d.sn == nextSn) {
						try {
							// The listener owns d.bf after delivery.
							config.getListener().messageReceived(this, d.bf);
						} catch (Throwable e) {
							logger.error("messageReceived e:", e);
						}
						nextSn++;
						serverReceivedSn = d.sn;
						redundancyReceivedList.remove(d);
					} else if (d.sn < nextSn) {
						// 释放
						redundancyReceivedList.remove(d);
						// An sn below nextSn was delivered before, so this duplicate's payload is
						// freed.
						d.bf.release();
					}
				}

				// Each full frame is acknowledged once, even while it still waits behind a gap;
				// the ACK reports serverReceivedSn, not this frame's sn.
				if (d.sign == 1 && !d.sendACK) {
					// 收到全冗余数据包，回一个ACK确认
					sendACK();
					d.sendACK = true;
				}
			}
		}

		if (!readIdle) {
			// 重传包发送
			// 写方主动重传冗余
			if (!allRedundancySendList.isEmpty()) {
				for (RedundancySendData d : allRedundancySendList) {
					if (d.sn <= clientReceivedSn) {
						// poll removes the head, which is d: the queue is in ascending sn order,
						// and every lower, already acknowledged frame was polled earlier in this
						// loop.
						allRedundancySendList.poll();
						d.bf.release();
						if (log) {
							logger.error("allRedundancySendList poll d.sn <= clientReceivedSn,d.sn:{},serverReceivedSn:{}", d.sn, clientReceivedSn);
						}
					} else if (cur - d.lastSendTime >= SEND_TIME_OUT) {
						// 主动发重传冗余包
						kcp.getOutput().sendMsgSrcData(d.bf.copy(), kcp);
						d.lastSendTime = cur;
						d.count++;
						if (log) {
							logger.error("allRedundancySendList sendMsgSrcData:{}", d.sn);
						}
					}
				}
			}
			// 发送端被动检测重传冗余
			if (!partRedundancySendList.isEmpty()) {
				// SN不大于对方已接收SN的包认为已经接收了，需要释放
				for (Map.Entry<Integer, RedundancySendData> entry : partRedundancySendList.entrySet()) {
					// Entries at or below the peer's acknowledged sn are freed and timed for
					// stats; the concurrent map's iterator tolerates these removals.
					if (entry.getKey() <= clientReceivedSn) {
						RedundancySendData d = partRedundancySendList.remove(entry.getKey());
						if (d != null) {
							d.bf.release();

							onStats(d.time, cur);
						}

						if (log) {
							logger.error("partRedundancySendList,remove:{}", entry.getKey());
						}
					} else {
						if (entry.getValue().count > 0) {// 已重传过的包跳过
							continue;
						}
						// 重发
						int id = entry.getKey();// 重发本包和前面2个包
						// Example with unsent sn 5, 6 and 7 in one pass: 5 sends 5, 4, 3; 6 sends
						// 6, 5, 4; 7 sends 7, 6, 5. So sn 5 reaches its limit of 3 sends while sn
						// 7 has been sent once; 4 and 3 go out only if still stored.
						resendData(id);
						resendData(id - 1);
						resendData(id - 2);
					}
				}
			}
		}

		// 有待发送数据时立即flush
		if (needUpdate && !isClosed()) {
			// Pushes out what this pass queued into KCP without waiting for the next due
			// kcp.update.
			kcp.flush();
			needUpdate = false;
		}

		// 读超时检测
		if (!readIdle && idleTimeForRead > 0 && lastReadTime > 0 && cur - lastReadTime >= idleTimeForRead) {
			readIdle = true;
			try {
				config.getListener().channelReadIdle(this);
			} catch (Throwable e) {
				logger.error("channelReadIdle e:", e);
			}
		}
		// 解除读超时检测
		if (readIdle && cur - lastReadTime < idleTimeForRead) {
			readIdle = false;
			try {
				config.getListener().channelUnReadIdle(this);
			} catch (Throwable e) {
				logger.error("channelReadIdle e:", e);
			}
		}
		// 延时关闭
		if (!isClosed() && delayCloseTime > 0 && cur >= delayCloseTime) {
			close();
		}
		// 长时间无流量保护
		if (delayCloseTime <= 0 && readIdle && cur - lastReadTime >= PROTECT_CLOSE_TIME) {
			close();
		}

	}

	/**
	 * 收到数据包时调用
	 * 
	 * @param content
	 */
	void input(ByteBuf content) {
		// KCPClient passes the datagram content with its reader index past the sign byte; the
		// channel owns the buffer from here.
		if (!isClosed()) {
			received.add(content);
			needUpdate = true;
		} else {
			content.release();
		}
	}

	/**
	 * 是否为关闭状态
	 */
	public boolean isClosed() {
		return closed.get();
	}

	/**
	 * 是否为读超时状态
	 */
	public boolean isReadIdle() {
		return readIdle;
	}

	public KCP getKCP() {
		return kcp;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("KCPChannel [kcp=").append(kcp).append(", received=").append(received.size()).append(", sendList=").append(sendList.size()).append(", channelId=")
				.append(channelId).append("]");
		return builder.toString();
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public Map<Object, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Unchecked cast: the caller's expected type is only checked when the value is used.
	 */
	public <T> T getAttribute(Object k) {
		return (T) attributes.get(k);
	}

	/**
	 * Returns the previous value, cast the same unchecked way.
	 */
	public <T> T setAttribute(Object k, Object v) {
		return (T) attributes.put(k, v);
	}

	public boolean containsAttribute(Object k) {
		return attributes.containsKey(k);
	}

	public boolean containsAttributeValue(Object v) {
		return attributes.containsValue(v);
	}

	boolean needUpdate() {
		return needUpdate;
	}

	public long getIdleTimeForRead() {
		return idleTimeForRead;
	}

	/**
	 * 设置读超时限制
	 * 
	 * @param idleTimeForRead
	 */
	public void setIdleTimeForRead(long idleTimeForRead) {
		// Takes effect on the next update; 0 or less turns read-idle detection off.
		this.idleTimeForRead = idleTimeForRead;
	}

	/**
	 * 上次数据包时间
	 */
	public long getLastReadTime() {
		return lastReadTime;
	}

	public boolean isLog() {
		return log;
	}

	public void setLog(boolean log) {
		this.log = log;
	}

	/**
	 * 释放数据
	 */
	public void release() {
		// Frees KCP and every queued or stored buffer, then empties the collections.
		kcp.release();
		for (ByteBuf item : received) {
			item.release();
		}
		for (ByteBuf item : sendList) {
			item.release();
		}
		releaseRedundancyReceivedList();
		releaseAllRedundancySendList();
		releasePartRedundancySendList();

		statsMap.clear();

		received.clear();
		sendList.clear();
	}

	public void releaseRedundancyReceivedList() {
		// Only frames of signs 1 and 3 hold a buffer; ACK entries have bf null.
		for (RedundancyReceiveData rd : redundancyReceivedList) {
			if (rd.bf != null) {
				rd.bf.release();
			}
		}
		redundancyReceivedList.clear();
	}

	public void releaseAllRedundancySendList() {
		for (RedundancySendData rd : allRedundancySendList) {
			if (rd.bf != null) {
				rd.bf.release();
			}
		}
		allRedundancySendList.clear();
	}

	public void releasePartRedundancySendList() {
		for (RedundancySendData rd : partRedundancySendList.values()) {
			if (rd.bf != null) {
				rd.bf.release();
			}
		}
		partRedundancySendList.clear();
	}

	/**
	 * 关闭kcp channel
	 */
	public void close() {
		// The listener is called first, so channelClosed runs before the buffers are freed.
		if (closed.compareAndSet(false, true)) {
			try {
				config.getListener().channelClosed(this);
			} catch (Throwable e) {
				logger.error("channel Closed e:", e);
			}
			release();
			delayCloseTime = 0;
			logger.debug("KCPChannel close:{}", this);
		}
	}

	/**
	 * 延时关闭kcp channel
	 * 
	 * @param time
	 */
	public void delayClose(long time) {
		// Stores an absolute time compared with System.currentTimeMillis; 0 or less cancels a
		// pending delayed close.
		delayCloseTime = time;
		logger.debug("KCPChannel delayClose:{},time:{}", this, time);
	}

	public long getDelayCloseTime() {
		return delayCloseTime;
	}

	public void setDelayCloseTime(long delayCloseTime) {
		this.delayCloseTime = delayCloseTime;
	}

	/**
	 * Fills only this channel's buckets but switches the static flag for all channels.
	 */
	public void openStats() {
		initStatsMap();
		stats = true;
	}

	public void closeStats() {
		stats = false;
		statsMap.clear();
	}

	public void initStatsMap() {
		// Existing buckets are kept, so repeated calls do not reset the counts.
		if (statsMap.size() > 0) {
			return;
		}
		statsMap.put((short) 30, new AtomicInteger());
		statsMap.put((short) 50, new AtomicInteger());
		statsMap.put((short) 80, new AtomicInteger());
		statsMap.put((short) 130, new AtomicInteger());
		statsMap.put((short) 200, new AtomicInteger());
		statsMap.put((short) 300, new AtomicInteger());
		statsMap.put((short) 500, new AtomicInteger());
		statsMap.put((short) 800, new AtomicInteger());
		statsMap.put((short) 1300, new AtomicInteger());
		// The catch-all bucket, so ceilingEntry always finds an entry for a clamped time.
		statsMap.put(Short.MAX_VALUE, new AtomicInteger());
	}

	public void onStats(long sendTime, long now) {
		try {
			if (stats) {
				long usedTime = now - sendTime;
				short shortTime = 0;
				// Times are clamped to Short.MAX_VALUE, and ceilingEntry picks the smallest bucket
				// bound at or above the time: 95 ms counts in 130, and 1301 ms counts in the
				// catch-all.
				if (usedTime <= Short.MAX_VALUE) {
					shortTime = (short) usedTime;
				} else {
					shortTime = Short.MAX_VALUE;
				}
				AtomicInteger count = statsMap.ceilingEntry(shortTime).getValue();
				count.incrementAndGet();
				statsTimeSum.addAndGet(shortTime);
			}
		} catch (Throwable e) {
			logger.error("stats error,useTime:{},map:{}", now - sendTime, statsMap);
		}
	}

	/**
	 * A redundancy frame kept until the peer acknowledges its sn. count is the number of counted
	 * sends so far, lastSendTime the last active resend, and time the creation time used by stats.
	 */
	static class RedundancySendData {
		private int sn;

		private ByteBuf bf;

		private long lastSendTime;

		private int count;

		private long time = 0;
	}

	/**
	 * One received redundancy frame. bf is positioned at the payload and is null for ACK frames;
	 * maxSn is the peer's acknowledged sn.
	 */
	static class RedundancyReceiveData {
		private int sn;
		private ByteBuf bf;
		private int maxSn;
		private byte sign;
		private boolean sendACK = false;// 只发一次ACK
	}
}
