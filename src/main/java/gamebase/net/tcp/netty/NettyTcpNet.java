/*
 * Runs a Netty TCP server that listens on one or more local addresses and hands each accepted
 * connection to a caller-supplied ChannelHandler. An optional init call sets the NettyTcpConfig;
 * start then takes the epoll path when the native transport is available and the config enables
 * it, otherwise the NIO path. Both paths build a boss group that accepts connections and a worker
 * group that serves them, apply the same socket options, and bind every address synchronously,
 * keeping the listening channels in bossChannels. stop shuts the groups down and closes those
 * channels. The INetHandler overloads forward to start and turn any thrown exception into a logged
 * false.
 */
package gamebase.net.tcp.netty;

import gamebase.net.base.BaseNet;
import gamebase.net.base.handler.INetHandler;
import gamebase.net.base.util.ThreadNameFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyTcpNet extends BaseNet {
    private static Logger logger = LoggerFactory.getLogger(NettyTcpNet.class);
    private ServerBootstrap bootstrap;
    /**
     * Holds the listening channel from each successful bind so stop can close them; entries are
     * only ever added, so repeated starts accumulate channels.
     */
    private List<Channel> bossChannels = new ArrayList<>();
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    /**
     * Defaults until init replaces them; start reads the config when it runs, so init has to come
     * first to take effect.
     */
    private NettyTcpConfig config = new NettyTcpConfig();

    public void init(NettyTcpConfig config){
        this.config = config;
    }

    public boolean start(int port, ChannelHandler channelHandler) {
        List<InetSocketAddress>  socketAddressList = new ArrayList<>();
        // An InetSocketAddress built from a port alone uses the wildcard address, so the port
        // listens on all local interfaces.
        socketAddressList.add(new InetSocketAddress(port));
        return start(socketAddressList, channelHandler);
    }

    public boolean start(List<InetSocketAddress> socketAddressList, ChannelHandler channelHandler) {
        return Epoll.isAvailable() && config.isUseEpoll() ?
                startEpollNet(socketAddressList, channelHandler) : startNioNet(socketAddressList, channelHandler);
    }

    public boolean startEpollNet(List<InetSocketAddress> socketAddressList, ChannelHandler channelHandler) {
        try {
            logger.debug("startEpollNet,config:{}", config);
            // If isUsedPort reports a conflict, startup ends with false before any event loop
            // group is created.
            if (isUsedPort(socketAddressList)) return false;

            bossGroup = new EpollEventLoopGroup(config.getBossThreadNum(), new ThreadNameFactory("boss-group-"));
            workerGroup = new EpollEventLoopGroup(config.getWorkerThreadNum(), new ThreadNameFactory("worker-group-"));

            // childOption settings apply to each accepted connection, while option settings apply
            // only to the listening socket, so SO_REUSEADDR and SO_BACKLOG shape binding and the
            // accept queue.
            bootstrap = new ServerBootstrap()
                    .group(bossGroup, workerGroup)
                    .channel(EpollServerSocketChannel.class)
                    .childHandler(channelHandler)
                    .childOption(ChannelOption.SO_KEEPALIVE, config.isKeepAlive())
                    .childOption(ChannelOption.TCP_NODELAY, config.isTcpNoDalay())
                    .childOption(ChannelOption.SO_LINGER, config.getSoLinger())
                    .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childOption(ChannelOption.RCVBUF_ALLOCATOR, AdaptiveRecvByteBufAllocator.DEFAULT)
                    .option(ChannelOption.SO_REUSEADDR, config.isReuseAddress())
                    .option(ChannelOption.SO_BACKLOG, config.getBacklog())
            ;
            // A size of zero or less leaves the operating system default in place; the receive
            // buffer below follows the same rule.
            if (config.getSendBufferSize() > 0) {
                bootstrap.childOption(ChannelOption.SO_SNDBUF, config.getSendBufferSize());
            }
            if (config.getReceiveBufferSize() > 0) {
                bootstrap.childOption(ChannelOption.SO_RCVBUF, config.getReceiveBufferSize());
            }

            ((EpollEventLoopGroup) workerGroup).setIoRatio(config.getIoRatio());

            // Addresses are bound one at a time with sync(), so a failure on any of them throws
            // into the catch; channels bound before it stay in bossChannels and the groups keep
            // running until stop.
            for (InetSocketAddress socketAddress : socketAddressList) {
                bossChannels.add(bootstrap.bind(socketAddress).sync().channel());
                logger.info("开启监听服务成功,端口：{}", socketAddress.getPort());
            }

            return true;
        } catch (Exception e) {
            // The failure is logged at info level and reported to the caller only through the
            // false return.
            logger.info("网络监听启动失败:", e);
            return false;
        }
    }

    /**
     * Same sequence as startEpollNet but with NIO groups and NioServerSocketChannel; an option
     * changed in one method has to be changed in the other for both transports to behave alike.
     */
    public boolean startNioNet(List<InetSocketAddress> socketAddressList, ChannelHandler channelHandler) {
        try {
            logger.debug("startNioNet,config:{}", config);
            if (isUsedPort(socketAddressList)) return false;

            bossGroup = new NioEventLoopGroup(config.getBossThreadNum(), new ThreadNameFactory("boss-group-"));
            workerGroup = new NioEventLoopGroup(config.getWorkerThreadNum(), new ThreadNameFactory("worker-group-"));

            bootstrap = new ServerBootstrap()
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(channelHandler)
                    .childOption(ChannelOption.SO_KEEPALIVE, config.isKeepAlive())
                    .childOption(ChannelOption.TCP_NODELAY, config.isTcpNoDalay())
                    .childOption(ChannelOption.SO_LINGER, config.getSoLinger())
                    .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childOption(ChannelOption.RCVBUF_ALLOCATOR, AdaptiveRecvByteBufAllocator.DEFAULT)
                    .option(ChannelOption.SO_REUSEADDR, config.isReuseAddress())
                    .option(ChannelOption.SO_BACKLOG, config.getBacklog())
            ;
            if (config.getSendBufferSize() > 0) {
                bootstrap.childOption(ChannelOption.SO_SNDBUF, config.getSendBufferSize());
            }
            if (config.getReceiveBufferSize() > 0) {
                bootstrap.childOption(ChannelOption.SO_RCVBUF, config.getReceiveBufferSize());
            }

            ((NioEventLoopGroup) workerGroup).setIoRatio(config.getIoRatio());

            for (InetSocketAddress socketAddress : socketAddressList) {
                bossChannels.add(bootstrap.bind(socketAddress).sync().channel());
                logger.info("开启监听服务成功,端口：{}", socketAddress.getPort());
            }

            return true;
        } catch (Exception e) {
            logger.info("网络监听启动失败:", e);
            return false;
        }
    }

    @Override
    public boolean stop() {
        try {
            // shutdownGracefully only begins the shutdown and returns at once; each listening
            // channel is then closed and its close future awaited without reacting to interrupts.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();

            for (Channel bossChannel : bossChannels) {
                ChannelFuture closeFuture = bossChannel.close();
                closeFuture.awaitUninterruptibly();
            }

            return true;
        } catch (Exception e) {
            // Calling stop before a successful start ends here, because the groups are still null.
            logger.info("stopNet error:", e);
            return false;
        }
    }

    @Override
    public boolean start(int port, INetHandler ioHandler, Object... params) {
        try {
            // The varargs params are not used; any exception from starting is logged and reported
            // as false.
            return start(port, ioHandler);
        } catch (Exception e) {
            logger.error("startNet error:", e);
        }
        return false;
    }

    @Override
    public boolean start(List<InetSocketAddress> socketAddressList, INetHandler ioHandler, Object... params) {
        try {
            return start(socketAddressList, ioHandler);
        } catch (Exception e) {
            logger.error("startNet error:", e);
        }
        return false;
    }

    /**
     * Returns the bootstrap built by the most recent start, or null before any start.
     */
    public ServerBootstrap getBootstrap() {
        return bootstrap;
    }

    /**
     * A bootstrap set here is replaced by the next start, which always builds its own.
     */
    public void setBootstrap(ServerBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }
}
