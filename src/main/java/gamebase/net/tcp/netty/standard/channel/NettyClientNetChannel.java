/*
 * Opens a client TCP connection through Netty and turns NetMsg values into length-prefixed frames
 * and back. connect builds a NettyClientTcpNet around a ClientInitializer, connects, and stores
 * this object on the Netty channel so that the pipeline's decoder and encoder can fetch it with
 * findChannel and hand it to CodecService. Each frame is a 4-byte big-endian length, then one type
 * byte, then the body; the length counts the type byte plus the body.
 */
package gamebase.net.tcp.netty.standard.channel;

import gamebase.net.base.client.ClientNetChannel;
import gamebase.net.base.client.ClientNetHandler;
import gamebase.net.base.codec.CodecService;
import gamebase.net.base.config.NetConfig;
import gamebase.net.base.handler.INetHandler;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgEnum;
import gamebase.net.tcp.netty.NettyClientTcpNet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.AttributeKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientNetChannel extends ClientNetChannel {

	private static Logger logger = LoggerFactory.getLogger(NettyClientNetChannel.class);

	protected NettyClientTcpNet net;

	/**
	 * Key under which the Netty channel points back to the NettyClientNetChannel that owns it;
	 * findChannel reads it.
	 */
	public static AttributeKey<NettyClientNetChannel> KEY_CLIENT_CHANNEL = AttributeKey.valueOf("netty.client.channel");

	@Override
	public boolean connect(String ip, int port, ClientNetHandler ioHandler, int processorCount) {
		net = new NettyClientTcpNet();
		// The result of init is what connect returns, but the connect call below runs whichever
		// way init turned out.
		boolean result = net.init(new ClientInitializer(ioHandler), processorCount);
		net.connect(ip, port);
		// 绑定ClientNetChannel
		net.getChannel().attr(KEY_CLIENT_CHANNEL).set(this);
		return result;
	}

	public static NettyClientNetChannel findChannel(ChannelHandlerContext ctx) {
		return ctx.channel().attr(KEY_CLIENT_CHANNEL).get();
	}

	@Override
	public boolean sendMsg(NetMsg msg) {
		net.sendMsg(msg);
		return true;
	}

	@Override
	public void close() {
		super.close();
		net.close();
	}

	/**
	 * Builds each new connection's pipeline in this order: decoder, encoder, then the caller's
	 * handler.
	 */
	static class ClientInitializer extends ChannelInitializer<SocketChannel> implements INetHandler {

		private INetHandler ioHandler;

		public ClientInitializer(INetHandler ioHandler) {
			// The same ioHandler instance is added to every pipeline that initChannel builds, so a
			// Netty handler must be @Sharable; an INetHandler that is not a ChannelHandlerAdapter
			// is not checked.
			if (ioHandler instanceof ChannelHandlerAdapter) {
				if (!((ChannelHandlerAdapter) ioHandler).isSharable()) {
					logger.error("Error,ioHandler is not @Sharable:{}", ioHandler.getClass());
					throw new RuntimeException("Error,ioHandler is not @Sharable:" + ioHandler.getClass());
				}
			}
			this.ioHandler = ioHandler;
		}

		@Override
		protected void initChannel(SocketChannel ch) throws Exception {
			ChannelPipeline pipeline = ch.pipeline();
			pipeline.addLast("decoder", new ByteToMessageDecoder() {
				@Override
				protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
					// Nothing is read until the whole 4-byte length prefix has arrived.
					int length = in.readableBytes();
					if (length < 4) {
						return;
					}

					// The mark lets a frame that is only partly received be rewound to its prefix
					// and decoded again once more bytes come in.
					in.markReaderIndex();
					int bodyLength = in.readInt();

					// The length includes the type byte, so it must be at least 1; for example, a
					// prefix of 5 means one type byte and 4 data bytes.
					if (bodyLength <= 0 || bodyLength > NetConfig.DEFAULT_TCP_MAX_RECEIVE_LENGTH) {
						ctx.close();
						throw new IllegalArgumentException("msg lenth is error:" + bodyLength);
					}

					if (bodyLength > in.readableBytes()) {
						in.resetReaderIndex();
						return;
					}

					byte type = in.readByte();
					// One byte less than bodyLength, because the type byte has already been read.
					byte[] data = new byte[bodyLength - 1];
					in.readBytes(data);

					NetMsgEnum msgEnum = NetMsgEnum.getNetMsgEnum(type);
					NetMsg netMessage = new NetMsg(msgEnum);
					netMessage.setData(data);

					// The payload goes through the client-side codec with the owning channel found
					// through the channel attribute.
					netMessage = CodecService.clientDecode(NettyClientNetChannel.findChannel(ctx), netMessage);
					out.add(netMessage);
				}
			});
			pipeline.addLast("encoder", new MessageToByteEncoder<NetMsg>() {
				@Override
				protected void encode(ChannelHandlerContext ctx, NetMsg msg, ByteBuf out) throws Exception {
					byte[] data = CodecService.clientEncode(NettyClientNetChannel.findChannel(ctx), msg);
					int dataLen = 0;
					if (data != null) {
						dataLen = data.length;
					}

					// The extra 1 is the type byte; 10 data bytes give a prefix of 11, and null or
					// empty data gives a prefix of 1 with no body.
					out.writeInt(dataLen + 1);
					out.writeByte(msg.getType().value());
					if (dataLen > 0) {
						out.writeBytes(data);
					}
				}
			});
			pipeline.addLast("ioHandler", ioHandler);
		}
	}

}
