/*
 * Server-side encoder that writes the frame layout NettyDecoderStandard reads, after CodecService
 * has encoded the message with the NettyNetChannel bound to the connection.
 */
package gamebase.net.tcp.netty.standard.codec;

import gamebase.net.base.codec.CodecService;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.tcp.netty.standard.channel.NettyNetChannel;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class NettyEncoderStandard extends MessageToByteEncoder<NetMsg> {

	@Override
	protected void encode(ChannelHandlerContext ctx, NetMsg msg, ByteBuf out) throws Exception {
		byte[] data = CodecService.encode(NettyNetChannel.findChannel(ctx), msg);
		int dataLen = 0;
		if (data != null) {
			dataLen = data.length;
		}

		// The extra 1 is the type byte; null data produces a 1-byte body that holds only the type.
		out.writeInt(dataLen + 1);
		out.writeByte(msg.getType().value());
		if (dataLen > 0) {
			out.writeBytes(data);
		}
	}

}
