/*
 * Server-side frame decoder for the layout of a 4-byte length, a type byte and a body, where the
 * length counts the type byte plus the body. It emits NetMsg objects that carry the raw bytes and
 * does not run them through CodecService. A length outside 1 to the configured maximum, or an
 * unknown type byte, closes the connection and throws.
 */
package gamebase.net.tcp.netty.standard.codec;

import gamebase.net.base.config.NetConfig;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgEnum;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class NettyDecoderStandard extends ByteToMessageDecoder {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		int length = in.readableBytes();
		if (length < 4) {
			return;
		}

		// The mark lets an incomplete frame be rewound so it can be decoded again once more bytes
		// arrive.
		in.markReaderIndex();
		int bodyLength = in.readInt();

		if (bodyLength <= 0 || bodyLength > NetConfig.DEFAULT_TCP_MAX_RECEIVE_LENGTH) {
			ctx.close();
			throw new IllegalArgumentException(ctx + " , msg lenth is error:" + bodyLength);
		}

		if (bodyLength > in.readableBytes()) {
			in.resetReaderIndex();
			return;
		}

		byte type = in.readByte();
		NetMsgEnum msgEnum = NetMsgEnum.getNetMsgEnum(type);
		// A type byte with no matching NetMsgEnum ends the connection before any body bytes are
		// read.
		if (msgEnum == null) {
			ctx.close();
			throw new IllegalArgumentException(ctx + " , msg type is error:" + type);
		}

		byte[] data = new byte[bodyLength - 1];
		in.readBytes(data);

		NetMsg netMessage = new NetMsg(msgEnum);
		netMessage.setData(data);
		out.add(netMessage);
	}

}
