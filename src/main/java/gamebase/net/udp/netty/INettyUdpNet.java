/*
 * Contract for starting, stopping and getting the channel of a Netty UDP endpoint.
 */
package gamebase.net.udp.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

public interface INettyUdpNet {
    boolean start(int port, ChannelHandler ioHandler, int eventLoopThreadCount);

    boolean stop();

    Channel getChannel();
}
