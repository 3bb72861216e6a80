package gamebase.net.base.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

/**
 * 网络协议处理器
 */
public interface INetHandler extends ChannelHandler {
    /**
     * 当有此handler加入pipeline
     */
    default void handlerAdded(ChannelHandlerContext ctx) throws Exception {
    }

    /**
     * 当有此handler在pipeline中删除
     */
    default void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
    }


    /**
     * 已经被废弃
     */
    @Deprecated
    default void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    }


}
