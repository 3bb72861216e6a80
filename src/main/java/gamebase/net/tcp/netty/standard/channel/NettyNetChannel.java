/*
 * Server-side wrapper for one Netty connection, holding its ChannelHandlerContext. bindChannel
 * registers the wrapper on the channel under KEY_PLAYER_CHANNEL, which lets pipeline code such as
 * the standard encoder get it back with findChannel. release sets the context to null, and methods
 * that check for null then return null or false, or do nothing.
 */
package gamebase.net.tcp.netty.standard.channel;

import gamebase.net.base.channel.NetChannel;
import gamebase.net.base.config.NetConfig;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import org.apache.commons.lang3.StringUtils;

public class NettyNetChannel extends NetChannel {

	public static AttributeKey<NettyNetChannel> KEY_PLAYER_CHANNEL = AttributeKey.valueOf("netty.channel");

	private ChannelHandlerContext context;

	/**
	 * Starts at construction time; after that it changes only through setLastReadTime.
	 */
	private long lastReadTime = System.currentTimeMillis();

	public NettyNetChannel(ChannelHandlerContext context) {
		// Binds straight away, so the wrapper can be found on the channel as soon as it is
		// constructed.
		bindChannel(context);
	}

	@Override
	public String getChannelId() {
		if (this.context != null) {
			// Netty's long text id for the channel; it is null once release has cleared the
			// context.
			return this.context.channel().id().asLongText();
		}
		return null;
	}

	@Override
	public void bindChannel(Object channel) {
		// The argument must be a ChannelHandlerContext, otherwise the cast throws
		// ClassCastException.
		this.context = (ChannelHandlerContext) channel;
		this.context.channel().attr(KEY_PLAYER_CHANNEL).set(this);
	}

	public static NettyNetChannel findChannel(ChannelHandlerContext ctx) {
		return ctx.channel().attr(KEY_PLAYER_CHANNEL).get();
	}

	@Override
	public Object getBindChannel() {
		return this.context;
	}

	@Override
	public void unbindChannel() {

	}

	@Override
	public String getIP() {
		if (this.context == null) {
			return null;
		}

		return getIP(this.context.channel().remoteAddress());
	}

	@Override
	public long getLastReadTime() {
		return this.lastReadTime;
	}

	@Override
	public void close() {
		if (this.context != null) {
			this.context.close();
		}
	}

	@Override
	public void sendMsg(Object msg) {
		if (this.context != null) {
			this.context.writeAndFlush(msg);
		}
	}

	@Override
	public boolean isAlive() {
		if (this.context != null) {
			return this.context.channel().isActive();
		}
		return false;
	}

	@Override
	public void release() {
		super.release();
		this.context = null;
	}

	@Override
	public void onRepair() {

		// When the configured reconnect code equals 300, no reconnect notification is sent.
		if (NetConfig.DEFAULT_RECONNECT_MSG_CODE == 300) {
			return;
		}

		if (!StringUtils.isEmpty(rid)) {
			NetMsg msg = NetMsgUtil.buildFrameNotifyMsg(NetConfig.DEFAULT_RECONNECT_MSG_CODE, rid);
			// Pushes the notification into the inbound pipeline after this context, so later
			// handlers process it as if the peer had sent it.
			this.context.fireChannelRead(msg);
		} else {
			logger.error("onRepair rid is null,channel:{}", this);
		}
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NettyNetChannel [context=").append(context).append(", lastReadTime=").append(lastReadTime).append(", connectId=").append(connectId).append(", rid=").append(rid).append(", maxProcessedRequestId=").append(maxProcessedRequestId)
				.append(", maxReceivedRequestId=").append(maxReceivedRequestId).append(", beReplaced=").append(beReplaced).append(", getChannelId()=").append(getChannelId()).append("]");
		return builder.toString();
	}

}
