/*
 * Client channel whose instances all share one NettyClientTcpNet, held in a static field. The
 * first connect creates it using that call's handler and processor count; later calls ignore their
 * own handler and count. Each instance keeps only the Channel returned by connectReturnChannel,
 * and writes to and closes just that channel.
 */
package gamebase.net.tcp.netty.standard.channel;

import gamebase.net.base.client.ClientNetHandler;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.tcp.netty.NettyClientTcpNet;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientNetChannelShareNet extends NettyClientNetChannel {

	private static Logger logger = LoggerFactory.getLogger(NettyClientNetChannelShareNet.class);

	/**
	 * Hides the parent's key under the same name; connect stores this subclass instance under it.
	 */
	public static AttributeKey<NettyClientNetChannelShareNet> KEY_CLIENT_CHANNEL = AttributeKey.valueOf("netty.client.channel");

	public static volatile NettyClientTcpNet shareNet;

	private Channel channel;

	public void init(ClientNetHandler ioHandler, int processorCount) {
		NettyClientTcpNet newNet = new NettyClientTcpNet();
		newNet.init(new ClientInitializer(ioHandler), processorCount);
		// Published only after init finishes, so a thread that sees a non-null shareNet gets one
		// that is already initialised.
		shareNet = newNet;
	}

	@Override
	public boolean connect(String ip, int port, ClientNetHandler ioHandler, int processorCount) {
		if (shareNet == null) {
			// Double-checked locking on the static key, so concurrent first connects create only
			// one shared net; the volatile field makes the assignment visible to other threads.
			synchronized (KEY_CLIENT_CHANNEL) {
				if (shareNet == null) {
					init(ioHandler, processorCount);
				}
			}
		}
		this.channel = shareNet.connectReturnChannel(ip, port);
		channel.attr(KEY_CLIENT_CHANNEL).set(this);
		return true;
	}

	@Override
	public boolean sendMsg(NetMsg msg) {
		channel.writeAndFlush(msg);
		return true;
	}

	@Override
	public void close() {
		// Only this connection's channel is closed; the shared net stays up for the other
		// instances.
		closePing();
		channel.close();
	}

}
