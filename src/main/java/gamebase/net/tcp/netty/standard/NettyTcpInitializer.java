/*
 * Builds the pipeline for each accepted TCP connection: decoder, encoder, a reader-idle timer,
 * NettyTcpHandler, then the application handler given at construction. Inbound data flows through
 * the decoder and idle handler into NettyTcpHandler and on to the application handler, while
 * writes from the application handler pass back through the encoder.
 */
package gamebase.net.tcp.netty.standard;

import gamebase.net.base.config.NetConfig;
import gamebase.net.base.handler.INetHandler;
import gamebase.net.tcp.netty.standard.codec.NettyDecoderStandard;
import gamebase.net.tcp.netty.standard.codec.NettyEncoderStandard;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyTcpInitializer extends ChannelInitializer<SocketChannel> implements INetHandler {
    private static Logger logger = LoggerFactory.getLogger(NettyTcpInitializer.class);
    private ChannelHandler ioHandler;
    public NettyTcpInitializer(ChannelHandler ioHandler){
        // The single ioHandler instance is added to every connection's pipeline, so a non-sharable
        // ChannelHandlerAdapter is rejected at construction; handlers not derived from
        // ChannelHandlerAdapter are not checked.
        if(ioHandler instanceof ChannelHandlerAdapter){
            if(!((ChannelHandlerAdapter) ioHandler).isSharable()){
                logger.error("Error,ioHandler is not @Sharable:{}",ioHandler.getClass());
                throw new RuntimeException("Error,ioHandler is not @Sharable:" + ioHandler.getClass());
            }
        }
        this.ioHandler = ioHandler;
    }
    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new NettyDecoderStandard());
        pipeline.addLast(new NettyEncoderStandard());
        // Writer and all-idle times of zero disable those checks, so only READER_IDLE fires, after
        // DEFAULT_READ_IDLE_TIME seconds without a read, and NettyTcpHandler turns it into a
        // close.
        pipeline.addLast("idleStateHandler",new IdleStateHandler(NetConfig.DEFAULT_READ_IDLE_TIME, 0, 0, TimeUnit.SECONDS));
        // Placed before ioHandler so that decoded messages and synthetic disconnect notices reach
        // the application handler.
        pipeline.addLast("baseHandler", new NettyTcpHandler());
        pipeline.addLast(ioHandler);
    }
}
