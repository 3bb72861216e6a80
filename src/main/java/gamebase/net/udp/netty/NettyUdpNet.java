/*
 * Binds server UDP sockets with Netty on one or more addresses, choosing epoll when it is
 * available and NetConfig.DEFAULT_UDP_USE_EPOLL is set and NIO otherwise. The epoll path sets
 * SO_REUSEPORT and binds each address once per event-loop thread, so several sockets share a port
 * and receive in parallel; the NIO path binds each address once. Every bound channel is kept in
 * channels, getChannel() hands them out in rotation, and stop() closes them all. The BaseNet
 * overloads take the thread count as their first varargs element.
 */
package gamebase.net.udp.netty;

import gamebase.net.base.BaseNet;
import gamebase.net.base.config.NetConfig;
import gamebase.net.base.handler.INetHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyUdpNet extends BaseNet implements INettyUdpNet {
    private static Logger logger = LoggerFactory.getLogger(NettyUdpNet.class);
    private Bootstrap bootstrap;
    private EventLoopGroup nioEventLoopGroup;
    /**
     * Filled during start and walked by stop and getChannel.
     */
    private List<Channel> channels = new ArrayList<>();
    private AtomicLong idGenerator = new AtomicLong();

    @Override
    public boolean start(int port, ChannelHandler ioHandler, int eventLoopThreadCount) {
        List<InetSocketAddress> socketAddressList = new ArrayList<>();
        // An address built from the port alone is the wildcard address, so one port means
        // listening on all local interfaces.
        socketAddressList.add(new InetSocketAddress(port));
        return start(socketAddressList, ioHandler, eventLoopThreadCount);
    }

    public boolean start(List<InetSocketAddress> socketAddressList, ChannelHandler ioHandler,
                         int eventLoopThreadCount) {
        if (Epoll.isAvailable() && NetConfig.DEFAULT_UDP_USE_EPOLL) {
            return startEpollNet(socketAddressList, ioHandler, eventLoopThreadCount);
        } else {
            return startNioNet(socketAddressList, ioHandler, eventLoopThreadCount);
        }
    }

    public boolean startEpollNet(List<InetSocketAddress> socketAddressList, ChannelHandler ioHandler,
                                 int eventLoopThreadCount) {
        try {
            // The exception is caught below, so a count of zero or less makes start return false
            // rather than throw.
            if (eventLoopThreadCount <= 0) {
                throw new IllegalArgumentException("NettyUdpNet eventLoopThreadCount must be greater than 0");
            }
            // Gives up before creating any group when isUsedPort reports the addresses.
            if (isUsedPort(socketAddressList)) {
                return false;
            }
            bootstrap = new Bootstrap();

            nioEventLoopGroup = new EpollEventLoopGroup(eventLoopThreadCount);
            bootstrap.channel(EpollDatagramChannel.class);
            // SO_REUSEPORT is what lets the loop below bind the same address more than once.
            bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT).option(EpollChannelOption.SO_REUSEPORT, true);

            if (NetConfig.NETTY_UDP_SO_RCVBUF > 0) {
                bootstrap.option(ChannelOption.SO_RCVBUF, NetConfig.NETTY_UDP_SO_RCVBUF);
            }
            bootstrap.group(nioEventLoopGroup);
            bootstrap.handler(ioHandler);
            for (InetSocketAddress socketAddress : socketAddressList) {
                // One channel per thread per address: 2 addresses with 4 threads give 8 channels.
                for (int i = 0; i < eventLoopThreadCount; i++) {
                    ChannelFuture f = bootstrap.bind(socketAddress).sync();
                    if (!f.isSuccess()) {
                        logger.info("开启监听服务失败,Socket：{}", socketAddress);
                        continue;
                    }
                    Channel channel = f.channel();
                    channels.add(channel);
                    logger.info("开启监听服务成功,Socket：{},Channel:{}", socketAddress, channel);
                }
            }

            return true;
        } catch (Exception e) {
            logger.info("网络监听启动失败:", e);
            // stop() shuts the group and closes any channels bound before the failure.
            if (nioEventLoopGroup != null) {
                stop();
            }
            return false;
        }
    }

    public boolean startNioNet(List<InetSocketAddress> socketAddressList, ChannelHandler ioHandler,
                               int eventLoopThreadCount) {
        try {
            if (eventLoopThreadCount <= 0) {
                throw new IllegalArgumentException("NettyUdpNet eventLoopThreadCount must be greater than 0");
            }
            if (isUsedPort(socketAddressList)) {
                return false;
            }
            bootstrap = new Bootstrap();

            nioEventLoopGroup = new NioEventLoopGroup(eventLoopThreadCount);
            bootstrap.channel(NioDatagramChannel.class);
            bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

            bootstrap.group(nioEventLoopGroup);
            bootstrap.handler(ioHandler);
            for (InetSocketAddress socketAddress : socketAddressList) {
                // Only one channel per address here, since SO_REUSEPORT is not set on this path.
                Channel channel = bootstrap.bind(socketAddress).sync().channel();
                channels.add(channel);
                logger.info("开启监听服务成功,端口：{}", socketAddress.getPort());
            }

            return true;
        } catch (Exception e) {
            logger.info("网络监听启动失败:", e);
            if (nioEventLoopGroup != null) {
                stop();
            }
            return false;
        }
    }

    @Override
    public boolean stop() {
        try {
            nioEventLoopGroup.shutdownGracefully();
            for (Channel channel : channels) {
                channel.close().awaitUninterruptibly();
            }
            return true;
        } catch (Exception e) {
            logger.info("stopNet error:", e);
            return false;
        }
    }

    @Override
    public Channel getChannel() {
        // Rotates over the bound channels: with 8 channels a counter value of 10 picks index 2. At
        // least one channel must be bound, or the modulo divides by zero.
        return channels.get((int) (Math.abs(idGenerator.getAndIncrement()) % channels.size()));
    }

    @Override
    public boolean start(int port, INetHandler ioHandler, Object... params) {
        try {
            // params[0] must be an Integer thread count; a missing element or another type throws
            // and is caught, giving false.
            return start(port, ioHandler, (int) params[0]);
        } catch (Exception e) {
            logger.error("start error:", e);
            return false;
        }
    }

    @Override
    public boolean start(List<InetSocketAddress> socketAddressList, INetHandler ioHandler, Object... params) {
        try {
            return start(socketAddressList, ioHandler, (int) params[0]);
        } catch (Exception e) {
            logger.error("start error:", e);
            return false;
        }
    }
}
