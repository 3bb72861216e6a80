/*
 * Base for a KCP endpoint on a Netty UDP socket. startNet binds netIO with a shared handler that
 * passes every datagram to the subclass's onReceive. The two send methods write datagrams
 * addressed to the InetSocketAddress held as each KCP's user. A subclass must assign netIO before
 * startNet runs, and must set running itself.
 */
package gamebase.net.udp.kcp;

import gamebase.net.udp.netty.INettyUdpNet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KCPBase implements ISendMsg {
	public static Logger logger = LoggerFactory.getLogger(KCPChannel.class);

	protected INettyUdpNet netIO;

	protected volatile boolean running;

	protected KCPConfig config;

	public KCPBase(KCPConfig config) {
		this.config = config;
	}

	public boolean startNet() {
		return netIO.start(config.getPort(), new KCPHandler(), config.getEventLoopThreadCount());
	}

	/**
	 * Stops the socket only while running; when already stopped it reports success without
	 * touching netIO.
	 */
	public boolean close() {
		if (running) {
			running = false;
			return netIO.stop();
		}
		return true;
	}

	public void sendMsg(ByteBuf msg, KCP kcp) {
		// Prefixes sign byte 0, which marks a plain KCP frame for the receiving onReceive, then
		// releases msg because its bytes were copied.
		ByteBuf data = PooledByteBufAllocator.DEFAULT.buffer(1 + msg.readableBytes());
		data.writeByte(0);
		data.writeBytes(msg);
		netIO.getChannel().writeAndFlush(new DatagramPacket(data, (InetSocketAddress) kcp.getUser()));
		msg.release();
	}

	public void sendMsgSrcData(ByteBuf msg, KCP kcp) {
		// Sends msg unchanged; the datagram takes over the buffer, so the caller must not release
		// it afterwards.
		netIO.getChannel().writeAndFlush(new DatagramPacket(msg, (InetSocketAddress) kcp.getUser()));
	}

	public void send(ByteBuf bb, KCPChannel ku) {
		ku.send(bb);
	}

	public abstract void onReceive(DatagramPacket dp);

	@ChannelHandler.Sharable
	public class KCPHandler extends ChannelInboundHandlerAdapter {

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			DatagramPacket dp = (DatagramPacket) msg;
			onReceive(dp);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			// No KCPChannel is known at socket level, so the listener gets null.
			config.getListener().exceptionCaught(null, cause);
		}
	}

	public INettyUdpNet getNetIO() {
		return netIO;
	}

}
