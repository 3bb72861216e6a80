/*
 * Callbacks a KCP endpoint raises for channel creation and closing, received messages, errors,
 * read-idle changes and peer address changes.
 */
package gamebase.net.udp.kcp;

import io.netty.buffer.ByteBuf;

public interface KCPListener {

    void channelCreated(KCPChannel channel);

    void channelClosed(KCPChannel channel);

    void messageReceived(KCPChannel channel, ByteBuf message);

    void exceptionCaught(KCPChannel channel, Throwable e);

    void channelReadIdle(KCPChannel channel);

    void channelUnReadIdle(KCPChannel channel);

    void channelUpdateNet(KCPChannel channel);

}
