/*
 * Starts a TCP server and a UDP server through NetService, each with a handler that is both a
 * Netty handler and an INetHandler, then connects a client of each kind and checks that three
 * messages come back in order. Client handlers run on Netty threads and hand answers to the test
 * thread through a shared queue, which waits up to five seconds for each one. The next message is
 * sent only after the previous answer has arrived. The @After method stops the servers after each
 * test.
 */
package gamebase.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gamebase.net.base.enums.NetEnum;
import gamebase.net.base.handler.INetHandler;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.tcp.netty.NettyClientTcpNet;
import gamebase.net.udp.netty.NettyClientUdpNet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.string.StringDecoder;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Raw TCP with the caller's own pipeline, and UDP, each answering a few messages.
 */
public class RawTransportTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with an empty queue; a timed
     * poll returns null when nothing arrived, and the equality assert then fails.
     */
    private BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @After
    public void stop() {
        NetService.stop();
    }

    /**
     * The caller's server pipeline: echoes every byte back.
     */
    static class EchoInitializer extends ChannelInitializer<SocketChannel> implements INetHandler {
        @Override
        protected void initChannel(SocketChannel ch) {
            // Writes the received buffer back unchanged; passing it to writeAndFlush hands its
            // release to the outbound path, so no release happens here.
            ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    ctx.writeAndFlush(msg);
                }
            });
        }
    }

    /**
     * Marked sharable so one instance can sit in more than one pipeline, which Netty otherwise
     * refuses.
     */
    @ChannelHandler.Sharable
    static class UdpEcho extends SimpleChannelInboundHandler<DatagramPacket> implements INetHandler {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
            // SimpleChannelInboundHandler releases the incoming packet after channelRead0 returns,
            // so the content is retained once for the reply packet, and the write then releases
            // it.
            ctx.writeAndFlush(new DatagramPacket(packet.content().retain(), packet.sender()));
        }
    }

    @Test
    public void rawTcpAnswersFrames() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNotNull(NetService.startNet(NetEnum.NETTY_TCP, port, new EchoInitializer()));

        NettyClientTcpNet client = new NettyClientTcpNet();
        client.init(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // Splits the echoed stream at each newline (frames up to 1024 bytes) and strips
                // the delimiter before decoding UTF-8, which is why the expected strings carry no
                // newline.
                ch.pipeline().addLast(new LineBasedFrameDecoder(1024), new StringDecoder(StandardCharsets.UTF_8));
                ch.pipeline().addLast(new MessageToByteEncoder<NetMsg>() {
                    @Override
                    protected void encode(ChannelHandlerContext ctx, NetMsg msg, ByteBuf out) {
                        // Sends only the NetMsg payload bytes, with no header, so the echo server
                        // returns exactly the text line.
                        out.writeBytes(msg.getData());
                    }
                });
                ch.pipeline().addLast(new SimpleChannelInboundHandler<String>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, String line) {
                        received.add(line);
                    }
                });
            }
        }, 1);
        assertTrue(client.connect("127.0.0.1", port));
        for (int i = 0; i < 3; i++) {
            NetMsg msg = new NetMsg(1);
            msg.setData(("frame " + i + "\n").getBytes(StandardCharsets.UTF_8));
            client.sendMsg(msg);
            assertEquals("frame " + i, received.poll(5, TimeUnit.SECONDS));
        }
        client.close();
    }

    @Test
    public void udpAnswersDatagrams() throws Exception {
        int port;
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNotNull(NetService.startNet(NetEnum.NETTY_UDP, port, new UdpEcho(), 1));

        NettyClientUdpNet client = new NettyClientUdpNet();
        assertTrue(client.start(0, new SimpleChannelInboundHandler<DatagramPacket>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                // Each datagram keeps its boundaries, so one packet is one answer and no framing
                // decoder is needed.
                received.add(packet.content().toString(StandardCharsets.UTF_8));
            }
        }, 1));
        InetSocketAddress server = new InetSocketAddress("127.0.0.1", port);
        for (int i = 0; i < 3; i++) {
            ByteBuf data = Unpooled.copiedBuffer("datagram " + i, StandardCharsets.UTF_8);
            client.getChannel().writeAndFlush(new DatagramPacket(data, server));
            assertEquals("datagram " + i, received.poll(5, TimeUnit.SECONDS));
        }
        client.stop();
    }
}
