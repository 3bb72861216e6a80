/*
 * Binds one Netty datagram channel on a port, using epoll when it is available and
 * NetConfig.DEFAULT_CLIENT_UDP_USE_EPOLL is set and NIO otherwise, with pooled buffers and socket
 * buffer sizes from NetConfig. stop() and getChannel() rely on the group and channel that a
 * successful start() leaves.
 */
package gamebase.net.udp.netty;

import gamebase.net.base.config.NetConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientUdpNet implements INettyUdpNet {
    private static Logger logger = LoggerFactory.getLogger(NettyClientUdpNet.class);
    private EventLoopGroup nioEventLoopGroup;
    private Channel channel;

    @Override
    public boolean start(int port, ChannelHandler ioHandler, int eventLoopThreadCount) {

        try {
            Bootstrap bootstrap = new Bootstrap();
            // The same epoll test is repeated for the channel class and the cast below, so group,
            // channel type and cast always agree.
            if (Epoll.isAvailable() && NetConfig.DEFAULT_CLIENT_UDP_USE_EPOLL) {
                nioEventLoopGroup = new EpollEventLoopGroup(eventLoopThreadCount);
            } else {
                nioEventLoopGroup = new NioEventLoopGroup(eventLoopThreadCount);
            }

            if (Epoll.isAvailable() && NetConfig.DEFAULT_CLIENT_UDP_USE_EPOLL) {
                bootstrap.channel(EpollDatagramChannel.class);
            } else {
                bootstrap.channel(NioDatagramChannel.class);
            }
            bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

            // Sizes are applied only when positive; zero or less leaves the system default.
            if (NetConfig.NETTY_UDP_SO_RCVBUF > 0) {
                bootstrap.option(ChannelOption.SO_RCVBUF, NetConfig.NETTY_UDP_SO_RCVBUF);
            }

            if (NetConfig.NETTY_UDP_SO_SNDBUF > 0) {
                bootstrap.option(ChannelOption.SO_SNDBUF, NetConfig.NETTY_UDP_SO_SNDBUF);
            }

            bootstrap.group(nioEventLoopGroup);
            bootstrap.handler(ioHandler);
            if (Epoll.isAvailable() && NetConfig.DEFAULT_CLIENT_UDP_USE_EPOLL) {
                ((EpollEventLoopGroup) nioEventLoopGroup).setIoRatio(100);
            } else {
                ((NioEventLoopGroup) nioEventLoopGroup).setIoRatio(100);
            }

            // sync() blocks until the bind completes and throws if it fails, sending control to
            // the catch.
            channel = bootstrap.bind(port).sync().channel();
            logger.info("开启监听服务成功,端口：{}", port);

            return true;
        } catch (Exception e) {
            logger.info("网络监听启动失败:", e);
            // Shuts the group down on failure so its threads do not outlive a failed start.
            if (nioEventLoopGroup != null) {
                nioEventLoopGroup.shutdownGracefully();
            }
            return false;
        }
    }

    @Override
    public boolean stop() {
        try {
            // If start() never succeeded, the null group or channel throws here, which is caught
            // and reported as false.
            nioEventLoopGroup.shutdownGracefully();
            channel.close().awaitUninterruptibly();
            return true;
        } catch (Exception e) {
            logger.info("stopNet error:", e);
            return false;
        }
    }

    @Override
    public Channel getChannel() {
        return channel;
    }
}
