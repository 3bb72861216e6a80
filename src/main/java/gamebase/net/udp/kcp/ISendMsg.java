/*
 * Output sink held by each KCP instance for sending frames to its peer.
 */
package gamebase.net.udp.kcp;

import io.netty.buffer.ByteBuf;

public interface ISendMsg {
	void sendMsg(ByteBuf data, KCP kcp);

	void sendMsgSrcData(ByteBuf data, KCP kcp);
}
