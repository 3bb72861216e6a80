/*
 * Client endpoint for one KCP session. The constructor opens a Netty client UDP socket, init
 * stores the server address, and start creates the KCPChannel and schedules its update on a pool
 * shared by all clients. onReceive dispatches each datagram by its first byte into the channel,
 * and sendMsgSrcData inserts the conv into raw redundancy frames. Calls must come in the order
 * constructor, init, start, then send; before start, incoming datagrams are released and send is
 * ignored.
 */
package gamebase.net.udp.kcp;

import gamebase.net.base.util.ThreadNameFactory;
import gamebase.net.udp.netty.NettyClientUdpNet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class KCPClient extends KCPBase implements Runnable {

	/**
	 * Session id given to the channel's KCP and written into every raw frame.
	 */
	private long conv = 0;

	private KCPChannel kcp;
	/**
	 * Notified on every receive and send, so a thread waiting in run wakes before its interval
	 * ends.
	 */
	private Object waitLock = new Object();

	private InetSocketAddress remote;

	/**
	 * One shared pool for all clients.
	 */
	private static ScheduledExecutorService schedule = Executors.newScheduledThreadPool(16, new ThreadNameFactory("ExecutorService-schedule-Executor-"));

	private volatile ScheduledFuture<?> updateFuture;

	/**
	 * 
	 * @param config kcp配置
	 * @param conv   识别号
	 */
	public KCPClient(KCPConfig config, long conv) {
		super(config);
		this.conv = conv;
		startNet();
	}

	public boolean startNet() {
		// Created here because KCPBase.startNet starts netIO.
		netIO = new NettyClientUdpNet();
		return super.startNet();
	}

	public void init(InetSocketAddress remote) {
		this.remote = remote;
	}

	/**
	 * kcp收包
	 */
	@Override
	public void onReceive(DatagramPacket dp) {
		if (kcp == null || !running) {
			dp.release();
			return;
		}
		// Reading the sign leaves the reader index at the body that input and receiveRedundancy
		// expect.
		byte sign = dp.content().readByte();

		switch (sign) {
		case 0:
			// 接收
			kcp.input(dp.content());
			break;
		case 1:
		case  3:
		case 2:
			// 接收重传数据
			kcp.receiveRedundancy(sign, dp.content());
			break;
		// Unknown signs are ignored and the datagram released.
		default:
			dp.release();
			break;
		}

		// Wakes run early, so new input is processed without waiting out the interval.
		synchronized (waitLock) {
			waitLock.notify();
		}
	}

	/**
	 * A server reads the conv right after the sign byte of a redundancy frame to find the channel,
	 * so this client's conv (little-endian) goes there; the rest follows unchanged.
	 */
	@Override
	public void sendMsgSrcData(ByteBuf msg, KCP kcp) {
		// Example: a 5-byte ACK becomes 13 bytes, made of the sign byte, 8 bytes of conv, then the
		// 4-byte value, which matches 8 plus the readable size.
		ByteBuf data = PooledByteBufAllocator.DEFAULT.buffer(8 + msg.readableBytes());
		data.writeByte(msg.readByte());
		data.writeLongLE(conv);
		data.writeBytes(msg);
		msg.release();
		super.sendMsgSrcData(data, kcp);
	}

	/**
	 * kcp发包
	 */
	public void send(ByteBuf bb) {
		if (kcp != null) {
			// Only queues; the actual kcp.send happens in the channel's next update.
			kcp.send(bb);
			synchronized (waitLock) {
				waitLock.notify();
			}
		}
	}

	/**
	 * 开始运行kcp线程update方法
	 */
	public void start() {
		if (running) {
			return;
		}
		running = true;
		// The client itself is the ISendMsg output, and remote becomes the KCP user that KCPBase
		// addresses datagrams to.
		kcp = new KCPChannel(conv, config, this, remote);
		// Periodic updates every interval ms, cancelled once the channel is closed; run() is
		// another way to drive the same channel.
		updateFuture = schedule.scheduleAtFixedRate(() -> {
			if (!kcp.isClosed()) {
				kcp.update();
			} else {
				// The periodic task cancels itself once the channel is closed.
				updateFuture.cancel(false);
			}
		}, config.getInterval(), config.getInterval(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Loops while running, updating the channel and sleeping only for the rest of the interval.
	 * With interval 10 and an update taking 3 ms it waits up to 7 ms, cut short by waitLock
	 * notifications. start must have created the channel first.
	 */
	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (kcp.isClosed()) {
				running = false;
				continue;
			}
			kcp.update();
			// Still set after update means work was queued during the pass, so the loop runs again
			// at once.
			if (kcp.needUpdate()) {
				continue;
			}
			long end = System.currentTimeMillis();
			if (end - start < config.getInterval()) {
				synchronized (waitLock) {
					try {
						waitLock.wait(config.getInterval() - end + start);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
		}
		// Reached once the channel is closed: frees its buffers and stops the socket.
		release();
		netIO.stop();
	}

	public KCPChannel getKcp() {
		return kcp;
	}

	private void release() {
		kcp.release();
	}

	/**
	 * Demo echo client that sends one text message to a local server and echoes back each reply.
	 */
	public static void main(String[] args) {
		KCPConfig config = KCPConfig.newConfig().nodelay(1).interval(10).resend(2).nc(1).minRto(10).sndwnd(64).rcvwnd(512).mtu(512).idleTimeForRead(10000L)
				.listener(new KCPListenerAdapter() {

					@Override
					public void channelClosed(KCPChannel channel) {
						System.out.println("client channelClosed:" + channel);
					}

					@Override
					public void messageReceived(KCPChannel channel, ByteBuf message) {
						String content = message.toString(Charset.forName("utf-8"));
						System.out.println("CLIENT messageReceived recv:" + content + " kcp-->" + channel);

						ByteBuf buf = PooledByteBufAllocator.DEFAULT.buffer(2048);
						buf.writeBytes(content.getBytes(Charset.forName("utf-8")));
						channel.send(buf);
						// The listener owns the received buffer and releases it after copying its
						// text.
						message.release();
					}
				});

		KCPClient client = new KCPClient(config, 1);
		// A static field, so this changes the value for every KCP in the process; it is set before
		// start creates the channel.
		KCP.IKCP_RTO_MAX = 7000;

		client.init(new InetSocketAddress("localhost", 2222));
		client.start();

		String content = "HELLO WORLD";

		ByteBuf bb = PooledByteBufAllocator.DEFAULT.buffer(100);
		bb.writeBytes(content.getBytes(Charset.forName("utf-8")));

		client.send(bb);
	}

}
