/*
 * Base Netty inbound handler that maps pipeline events onto the client channel. For each event it
 * first passes the event on down the pipeline, then looks up the NettyClientNetChannel for the
 * context and calls an empty hook that subclasses override. It is marked Sharable, so one instance
 * may sit in many pipelines and should keep no per-connection state in fields.
 */
package gamebase.net.base.client;

import gamebase.net.base.enums.PackageEnum;
import gamebase.net.base.handler.INetHandler;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgEnum;
import gamebase.net.base.msg.NetMsgUtil;
import gamebase.net.tcp.netty.standard.channel.NettyClientNetChannel;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

@ChannelHandler.Sharable
public abstract class ClientNetHandler extends SimpleChannelInboundHandler<NetMsg> implements INetHandler {

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // Fired before the hook, so later handlers see the unregister even if channelClosed
        // throws.
        ctx.fireChannelUnregistered();

        NettyClientNetChannel channel = NettyClientNetChannel.findChannel(ctx);

        channelClosed(channel);
    }

    // 读空闲超时事件，交给channelReadIdle处理

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only READER_IDLE reaches channelReadIdle; writer-idle and all-idle events are just
        // passed on.
        super.userEventTriggered(ctx, evt);
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            if (e.state() == IdleState.READER_IDLE) {
                NettyClientNetChannel ps = NettyClientNetChannel.findChannel(ctx);
                channelReadIdle(ps);
            }
        }
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, NetMsg msg) throws Exception {
        ctx.fireChannelRead(msg);

        NettyClientNetChannel ps = NettyClientNetChannel.findChannel(ctx);
        // 先执行处理消息
        messageReceived(ps, msg);

        // 如果是推送消息，回应消息：
        if (msg.getType() == NetMsgEnum.DATA && msg.getPackageType() == PackageEnum.PUSH) {
            // The confirmation goes out only after messageReceived returns normally, so if the
            // hook throws, the push stays unconfirmed.
            ctx.writeAndFlush(NetMsgUtil.buildPushConfirmMsg(msg.getRequestId()));
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Delegates to the overload taking the client channel instead of the context.
        ctx.fireExceptionCaught(cause);
        NettyClientNetChannel ps = NettyClientNetChannel.findChannel(ctx);
        exceptionCaught(ps, cause);
    }

    /**
     * These hooks do nothing by default; each receives the channel that findChannel returns for
     * the context.
     */
    public void channelClosed(ClientNetChannel ps) throws Exception {
    }


    public void channelReadIdle(ClientNetChannel ps) throws Exception {
    }


    public void messageReceived(ClientNetChannel ps, NetMsg msg) throws Exception {
    }

    public void exceptionCaught(ClientNetChannel ps, Throwable cause) throws Exception {
    }


}
