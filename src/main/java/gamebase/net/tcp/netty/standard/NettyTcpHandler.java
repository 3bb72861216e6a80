/*
 * Sits in each connection's pipeline between the codec and the application handler and keeps a
 * NettyNetChannel for the connection in step with Netty's lifecycle events. Registration creates
 * that channel object; each inbound NetMsg refreshes its last read time and is passed on only when
 * CodecService.decode accepts it. On unregistration it may synthesize a disconnect notice for
 * downstream handlers and remove the channel from ChannelService, and a reader-idle event closes
 * the connection.
 */
package gamebase.net.tcp.netty.standard;

import gamebase.net.base.channel.ChannelService;
import gamebase.net.base.codec.CodecService;
import gamebase.net.base.config.NetConfig;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgUtil;
import gamebase.net.tcp.netty.standard.channel.NettyNetChannel;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked sharable although NettyTcpInitializer creates one instance per connection; the class
 * holds only static fields, and per-connection state lives in NettyNetChannel.
 */
@ChannelHandler.Sharable
public class NettyTcpHandler extends SimpleChannelInboundHandler<NetMsg> {
    private static Logger logger = LoggerFactory.getLogger(NettyTcpInitializer.class);
    /**
     * Only the presence of this attribute is checked: a channel that has it skips the synthetic
     * disconnect message in channelUnregistered, whatever its value.
     */
    public static AttributeKey<Integer> SKIP_BUILD_DISCONNECT_MSG = AttributeKey.valueOf("skip.build.disconnect");

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        // created for its side effect: it is later looked up via NettyNetChannel.findChannel(ctx)
        new NettyNetChannel(ctx);
        ctx.fireChannelRegistered();
        logger.debug("channelRegistered,ctx:{}", ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, NetMsg msg) throws Exception {
        NettyNetChannel ps = NettyNetChannel.findChannel(ctx);
        // Without a NettyNetChannel the message cannot be decoded, so the connection is closed and
        // the message dropped instead of forwarded.
        if (ps == null) {
            logger.error("ps is null,ctx:{},msg:{}", ctx, msg);
            ctx.close();
            return;
        }

        // The read time is stamped before decoding, so even a message that decode rejects counts
        // as activity.
        ps.setLastReadTime(System.currentTimeMillis());
        boolean result = CodecService.decode(ps, msg);
        // Only messages for which decode returns true reach the application handler; rejected ones
        // stop here.
        if (result) {
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        logger.debug("channelUnregistered,ctx:{}", ctx);

        NettyNetChannel ps = NettyNetChannel.findChannel(ctx);
        if (ps != null) {
            // Locking on ps serializes this cleanup with any other code that synchronizes on the
            // same NettyNetChannel.
            synchronized (ps) {
                boolean needRemoveChannel = false;
                if (ps.getRid() != null) {
                    // The notice is built only when ps has an rid and still records this channel's
                    // id; for example, a matching id with no skip attribute fires a notify message
                    // carrying DEFAULT_DISCONNECT_MSG_CODE and the rid upward as if read from the
                    // wire, and ps is then removed.
                    if (ctx.channel().id().asLongText().equals(ps.getChannelId())) {
                        logger.debug("channelUnregistered,ps:{}", ps);

                        needRemoveChannel = true;

                        boolean skip = ctx.channel().hasAttr(SKIP_BUILD_DISCONNECT_MSG);
                        if (!skip) {
                            logger.debug("channelUnregistered,build disconnect msg");
                            NetMsg msg = NetMsgUtil.buildFrameNotifyMsg(NetConfig.DEFAULT_DISCONNECT_MSG_CODE, ps.getRid());
                            ctx.fireChannelRead(msg);
                        } else {
                            logger.debug("channelUnregistered,skip build disconnect msg");
                        }
                    }
                }

                // A mismatched id is only logged; it does not prevent the replaced-channel cleanup
                // below.
                if (!ctx.channel().id().asLongText().equals(ps.getChannelId())) {
                    logger.debug("channelUnregistered error,ctx:{},id:{},ps:{}", ctx, ctx.channel().id().asLongText(), ps);
                }

                // A replaced channel is removed even without an rid or a matching id, after its
                // replacement data keyed by connectId is cleared.
                if (ps.isBeReplaced()) {
                    ChannelService.removeBeReplacedData(ps.getConnectId());
                    needRemoveChannel = true;
                }

                if (needRemoveChannel) {
                    ChannelService.removeChannel(ps);
                }
            }
        }

        // Propagated in every case so later handlers also see the unregistration.
        ctx.fireChannelUnregistered();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Only reader idleness closes the connection; the event is forwarded to later handlers
            // either way.
            if (e.state() == IdleState.READER_IDLE) {
                ctx.close();
                logger.error("channel idle:{},close", ctx);
            }
        }
        ctx.fireUserEventTriggered(evt);
    }
}
