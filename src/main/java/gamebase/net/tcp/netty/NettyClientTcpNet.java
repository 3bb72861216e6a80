/*
 * Connects to a TCP server as a Netty client and sends NetMsg objects over one stored channel.
 * init must run first: it builds the event loop group and the Bootstrap, using epoll only when the
 * native transport is available and the config enables it, otherwise NIO. connect then blocks
 * until the connection is made and keeps the channel that sendMsg writes to and close closes.
 * connectReturnChannel instead hands a new channel to the caller without storing it.
 */
package gamebase.net.tcp.netty;

import gamebase.net.base.client.IClientNet;
import gamebase.net.base.msg.NetMsg;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientTcpNet implements IClientNet {
    private static Logger logger = LoggerFactory.getLogger(NettyClientTcpNet.class);
    private EventLoopGroup group;
    private Bootstrap bootstrap;
    protected Channel channel;
    /**
     * Defaults used by the two-argument init; the three-argument init replaces them before
     * anything is built.
     */
    private NettyTcpConfig config = new NettyTcpConfig();
    public boolean init(ChannelHandler channelHandler, int processorCount, NettyTcpConfig config) {
        this.config = config;
        return init(channelHandler, processorCount);
    }
    public boolean init(ChannelHandler channelHandler, int processorCount) {
        bootstrap = new Bootstrap();
        // The same epoll test is repeated for the channel class below so that the group and the
        // channel transport match, as Netty requires.
        group = Epoll.isAvailable() && config.isClientUseEpoll() ? new EpollEventLoopGroup(processorCount) : new NioEventLoopGroup(processorCount);
        bootstrap
                .group(group)
                .channel(Epoll.isAvailable() && config.isClientUseEpoll() ? EpollSocketChannel.class : NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, config.isTcpNoDalay())
                .handler(channelHandler);
        return true;
    }

    @Override
    public boolean connect(String ip, int port) {
        try {
            // sync() blocks the calling thread until the connect completes and rethrows its
            // failure, which the catch turns into false.
            channel = bootstrap.connect(ip, port).sync().channel();
            return true;
        } catch (Exception e) {
            logger.error("connetct error:", e);
            return false;
        }
    }
    public Channel connectReturnChannel(String ip, int port){
        try {
            // The channel is not stored in the field, so sendMsg and close do not act on it; the
            // caller owns it.
            return bootstrap.connect(ip, port).sync().channel();
        } catch (Exception e) {
            logger.error("connetct error:", e);
            return null;
        }
    }

    @Override
    public boolean sendMsg(NetMsg msg) {
        if (msg == null) {
            logger.error("msg is null:{}", channel);
            return false;
        }
        // Requires a prior successful connect; the write is asynchronous, so true only means the
        // message was queued, not delivered.
        channel.writeAndFlush(msg);
        return true;
    }

    @Override
    public void close() {
        if (channel != null) {
            channel.close();
        }
        group.shutdown();
    }
    public Channel getChannel(){
        return channel;
    }
}
