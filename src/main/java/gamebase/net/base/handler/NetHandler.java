/*
 * Base Netty inbound handler that turns pipeline events into overridable hooks. Each hook gets the
 * NetChannel found for the context: channel close, reader-idle timeout, incoming NetMsg and
 * exceptions. Each event method runs its hook first and then forwards the same event onward, and
 * the class is sharable, so one instance may sit in many pipelines.
 */
package gamebase.net.base.handler;

import gamebase.net.base.channel.NetChannel;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.tcp.netty.standard.channel.NettyNetChannel;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 网络协议处理器
 */
@ChannelHandler.Sharable
public abstract class NetHandler extends SimpleChannelInboundHandler<NetMsg> implements INetHandler {
    /**
     * 从channel被注册中移除
     * 此时channel无法进行读写操作
     */
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // The hook runs before the event is forwarded, so if channelClosed throws, the
        // unregistration is not passed to later handlers.
        NetChannel channel = NettyNetChannel.findChannel(ctx);
        this.channelClosed(channel);
        ctx.fireChannelUnregistered();
    }

    /**
     * channel关闭
     */
    public void channelClosed(NetChannel channel) throws Exception {

    }

    /**
     * channel空闲超时
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Only reader-idle events reach channelReadIdle; writer-idle and all-idle events are
            // just passed on by the super call.
            if (e.state() == IdleState.READER_IDLE) {
                NetChannel channel = NettyNetChannel.findChannel(ctx);
                this.channelReadIdle(channel);
            }
        }
        super.userEventTriggered(ctx, evt);
    }

    /**
     * 连接在规定的时间内，客户端一直没有任何网络请求过来
     */
    public void channelReadIdle(NetChannel channel) throws Exception {

    }


    /**
     * 有消息过来
     */
    @Override
    public void channelRead0(ChannelHandlerContext ctx, final NetMsg msg) throws Exception {
        NetChannel channel = NettyNetChannel.findChannel(ctx);
        this.messageReceived(channel, msg);
        // Forwarding lets later handlers read the message too; NetMsg is not reference-counted, so
        // the release SimpleChannelInboundHandler performs afterwards has no effect on it.
        ctx.fireChannelRead(msg);
    }

    public void messageReceived(NetChannel channel, final NetMsg msg) throws Exception {

    }

    /**
     * 异常被捕获
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        NetChannel channel = NettyNetChannel.findChannel(ctx);
        this.exceptionCaught(channel, cause);
        ctx.fireExceptionCaught(cause);
    }

    public void exceptionCaught(NetChannel channel, Throwable cause) throws Exception {

    }

}
