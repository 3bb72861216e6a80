/*
 * Implements every KCPListener callback as an empty method, so a listener can override only the
 * events it needs, as KCPServer.main does for closed channels and received messages.
 */
package gamebase.net.udp.kcp;

import io.netty.buffer.ByteBuf;

public class KCPListenerAdapter implements KCPListener {

    @Override
    public void channelCreated(KCPChannel channel) {
    }

    @Override
    public void channelClosed(KCPChannel channel) {
    }

    @Override
    public void messageReceived(KCPChannel channel, ByteBuf message) {
    }

    @Override
    public void exceptionCaught(KCPChannel channel, Throwable e) {
    }

    @Override
    public void channelReadIdle(KCPChannel channel) {
    }

    @Override
    public void channelUnReadIdle(KCPChannel channel) {
    }

    @Override
    public void channelUpdateNet(KCPChannel channel) {
    }
}
