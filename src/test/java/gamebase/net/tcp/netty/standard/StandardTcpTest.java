/*
 * Drives the standard TCP protocol end to end: one server is started through NetService on a free
 * port with ServerHandler, and each test opens Client connections, NettyClientNetChannel
 * subclasses that gather incoming messages in a per-client queue through the shared HANDLER.
 * Non-request messages reaching the server land in the static serverReceived queue, and each
 * Client registers itself in clients so stop can close them all. The tests cover login, request
 * and response, push with its confirmation, notify in both directions, broadcast, ping and close,
 * then the server's rules on early requests, request ids, CRC checks, channel repair and a second
 * login of the same rid.
 */
package gamebase.net.tcp.netty.standard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gamebase.net.NetService;
import gamebase.net.base.channel.ChannelService;
import gamebase.net.base.channel.NetChannel;
import gamebase.net.base.client.ClientNetChannel;
import gamebase.net.base.client.ClientNetHandler;
import gamebase.net.base.client.ClientNetMsg;
import gamebase.net.base.codec.CodecService;
import gamebase.net.base.config.NetConfig;
import gamebase.net.base.enums.CompressEnum;
import gamebase.net.base.enums.NetEnum;
import gamebase.net.base.enums.NetErrorEnum;
import gamebase.net.base.enums.PackageEnum;
import gamebase.net.base.enums.SecurityEnum;
import gamebase.net.base.handler.NetHandler;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgEnum;
import gamebase.net.base.msg.NetMsgUtil;
import gamebase.net.base.push.NotifyMsgCode;
import gamebase.net.base.security.AesConfig;
import gamebase.net.base.util.NetSecurityUtil;
import gamebase.net.tcp.netty.standard.channel.NettyClientNetChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standard TCP protocol: server started through NetService, Java client NettyClientNetChannel.
 */
public class StandardTcpTest {

    /**
     * Set in start and read by the Client constructor, so no Client may be built before start
     * runs.
     */
    static int port;
    static BlockingQueue<NetMsg> serverReceived = new LinkedBlockingQueue<>();
    static List<Client> clients = new ArrayList<>();

    /**
     * Logs in on the login code, answers every request with its own data.
     */
    static class ServerHandler extends NetHandler {
        @Override
        public void messageReceived(NetChannel channel, NetMsg msg) {
            // Every request is echoed with its own code, request id and data; the login code
            // additionally binds the rid to the channel before the response goes out.
            if (msg.getPackageType() == PackageEnum.REQUEST) {
                if (msg.getMsgCode() == NetConfig.DEFAULT_LOGIN_MSG_CODE) {
                    channel.onLoginSucc(msg.getRid());
                }
                NetMsg response = NetMsgUtil.buildResponseMsg(msg.getMsgCode(), msg.getRequestId(), msg.getData());
                // The response is cached on the channel before it is sent, as the protocol's
                // response handling expects.
                channel.addResponseCache(response);
                channel.sendMsg(response);
            } else if (msg.getMsgCode() != NetConfig.DEFAULT_DISCONNECT_MSG_CODE) {
                serverReceived.add(msg);
            }
        }
    }

    static class Client extends NettyClientNetChannel {
        BlockingQueue<NetMsg> received = new LinkedBlockingQueue<>();
        CountDownLatch handshake = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);

        /**
         * The handshake latch is hooked up before connecting, so a handshake that completes
         * quickly still counts it down; closed is counted down by HANDLER.channelClosed.
         */
        Client() {
            setHandshakeSuccCallBack(handshake::countDown);
            connect("127.0.0.1", port, HANDLER, 1);
            clients.add(this);
        }

        /**
         * Tests that repair a channel build a Client without calling this, sending the REPAIR
         * frame in place of init.
         */
        Client initAndWait() throws Exception {
            init();
            assertTrue(handshake.await(5, TimeUnit.SECONDS));
            return this;
        }

        /**
         * Casts, so use nextMsg for messages such as a ping answer that are read without the cast.
         */
        ClientNetMsg next() throws Exception {
            return (ClientNetMsg) nextMsg();
        }

        NetMsg nextMsg() throws Exception {
            // A timeout gives null, which assertNotNull turns into a test failure after 5 seconds.
            NetMsg msg = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(msg);
            return msg;
        }

        SocketAddress localAddress() {
            return net.getChannel().localAddress();
        }

        void repair(byte[] connectId, byte[] proof) {
            ByteBuf buf = Unpooled.buffer();
            // Each field is prefixed by its length as a 2-byte short: a 7-byte connect id and a
            // 128-byte proof make 2 + 7 + 2 + 128 = 139 bytes.
            buf.writeShort(connectId.length).writeBytes(connectId).writeShort(proof.length).writeBytes(proof);
            // array() returns the whole backing array, so it is cut to writerIndex to drop unused
            // capacity.
            sendRaw(NetMsgEnum.REPAIR, Arrays.copyOf(buf.array(), buf.writerIndex()));
        }

        /**
         * The rid is set before sending because the login request carries it as its data, which
         * the server then binds to the channel.
         */
        ClientNetMsg login(String rid) throws Exception {
            setRid(rid);
            sendRequestMsg(NetConfig.DEFAULT_LOGIN_MSG_CODE, rid.getBytes(), "1.0");
            return next();
        }

        void sendRaw(NetMsgEnum type, byte[] data) {
            ByteBuf buf = Unpooled.buffer();
            // Bypasses the client's encoder: a 4-byte big-endian length that counts the type byte
            // plus the data, then the type byte, then the data; 24 bytes of data give a length of
            // 25.
            buf.writeInt(data.length + 1).writeByte(type.value()).writeBytes(data);
            net.getChannel().writeAndFlush(buf);
        }
    }

    /**
     * Shared by all clients; it assumes every channel is a Client, and keeps handshake messages
     * out so received only holds what the tests assert on.
     */
    static final ClientNetHandler HANDLER = new ClientNetHandler() {
        @Override
        public void messageReceived(ClientNetChannel ps, NetMsg msg) {
            if (msg.getType() != NetMsgEnum.HANDSHAKE) {
                ((Client) ps).received.add(msg);
            }
        }

        @Override
        public void channelClosed(ClientNetChannel ps) {
            ((Client) ps).closed.countDown();
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        // broadcasts get another compression and key than the channels
        AesConfig broadcastConfig = new AesConfig();
        broadcastConfig.init();
        // Installs the codec settings used for broadcasts, with the AES key generated just above.
        CodecService.init(CompressEnum.UNCOMPRESS, SecurityEnum.AES, broadcastConfig.getSecurityConfigStr());
        // Port 0 lets the OS pick a free port; the socket is closed again before the server binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNotNull(NetService.startNet(NetEnum.NETTY_TCP_STANDARD, port, new ServerHandler()));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Every Client any test created is closed, including those the server already closed.
        for (Client client : clients) {
            client.close();
        }
        NetService.stop();
        CodecService.init();
        // the port is free again once NetService stopped the server
        new ServerSocket(port).close();
    }

    @Test
    public void loginRequestPushNotifyBroadcastPingClose() throws Exception {
        Client client = new Client().initAndWait();
        ClientNetMsg response = client.login("role-1");
        assertEquals(PackageEnum.RESPONSE, response.getPackageType());
        // Login is this client's first request, so its response carries request id 1.
        assertEquals(1, response.getRequestId());
        assertArrayEquals("role-1".getBytes(), response.getData());
        // The server-side channel is found by the rid that ServerHandler bound on login.
        NetChannel channel = ChannelService.findChannelByRid("role-1");

        int requestId = client.sendRequestMsg(7, "hello".getBytes(), "1.0");
        response = client.next();
        assertEquals(requestId, response.getRequestId());
        assertEquals("hello", new String(response.getData()));

        // The push takes its id from the channel and is cached before sending; the client's
        // confirmation should empty that cache.
        NetMsg push = NetMsgUtil.buildPushMsg(8, "push".getBytes(), channel.genPushRequestId());
        channel.addPushCache(push);
        channel.sendMsg(push);
        ClientNetMsg pushed = client.next();
        assertEquals(PackageEnum.PUSH, pushed.getPackageType());
        assertEquals(8, pushed.getMsgCode());
        assertEquals("push", new String(pushed.getData()));
        // Waits up to 50 × 100 ms for the confirmation to reach the server.
        for (int i = 0; i < 50 && !channel.getPushCacheData().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue("push confirm clears the cache", channel.getPushCacheData().isEmpty());

        channel.sendMsg(NetMsgUtil.buildNotifyMsg(9, "to client".getBytes()));
        ClientNetMsg notify = client.next();
        assertEquals(PackageEnum.NOTIFY, notify.getPackageType());
        assertEquals("to client", new String(notify.getData()));

        // Arrives on the server as a non-request message, so ServerHandler puts it in
        // serverReceived.
        client.sendNotifyMsg(10, "to server".getBytes(), "1.0");
        NetMsg serverNotify = serverReceived.poll(5, TimeUnit.SECONDS);
        assertEquals(10, serverNotify.getMsgCode());
        assertEquals("to server", new String(serverNotify.getData()));

        channel.sendMsg(NetMsgUtil.buildBroadcastMsg(11, "everyone".getBytes()));
        ClientNetMsg broadcast = client.next();
        assertEquals(NetMsgEnum.BROADCAST, broadcast.getType());
        assertEquals("everyone", new String(broadcast.getData()));

        client.sendMsg(NetMsgUtil.buildPingMsg());
        // Read with nextMsg, which does not cast to ClientNetMsg.
        assertEquals(NetMsgEnum.PING, client.nextMsg().getType());

        client.sendMsg(new NetMsg(NetMsgEnum.CLOSE));
        // Sending CLOSE ends the connection, which HANDLER signals through the closed latch.
        assertTrue(client.closed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void rules() throws Exception {
        // only the login request is taken before login
        Client early = new Client().initAndWait();
        early.setRid("role-early");
        early.sendRequestMsg(7, new byte[1], "1.0");
        // The request came before any login, and the server answered it by closing the connection.
        assertTrue(early.closed.await(5, TimeUnit.SECONDS));

        Client first = new Client().initAndWait();
        first.login("role-2");
        // A request built by hand, outside the client's own request numbering, is answered with
        // REQUEST_ID_ERROR rather than echoed.
        first.sendMsg(NetMsgUtil.buildRequestMsg("role-2", 5, 7, new byte[1]));
        assertEquals(NetErrorEnum.REQUEST_ID_ERROR, first.next().getNetErrorEnum());

        // crc, original length 16, then a block that decrypts to noise
        byte[] corrupted = new byte[4 + 4 + 16];
        corrupted[7] = 16;
        Arrays.fill(corrupted, 8, corrupted.length, (byte) 0x5a);
        // Sent raw so it skips the client's encoding and reaches the server's CRC check as is.
        first.sendRaw(NetMsgEnum.DATA, corrupted);
        assertEquals(NetErrorEnum.CRC_CHECK_ERROR, first.next().getNetErrorEnum());

        Client other = new Client();
        // The key is right but the encrypted text is not the connect id, giving
        // REPAIR_DECRYPT_ERROR.
        other.repair(first.getConnectId(), NetSecurityUtil.rsaPrivateKeyEncrypt("another".getBytes(), first.getKeyPair().getPrivate()));
        assertEquals(NetErrorEnum.REPAIR_DECRYPT_ERROR, other.next().getNetErrorEnum());
        // The proof matches its text, but no channel has that connect id.
        other.repair("unknown".getBytes(), NetSecurityUtil.rsaPrivateKeyEncrypt("unknown".getBytes(), first.getKeyPair().getPrivate()));
        assertEquals(NetErrorEnum.REPAIR_CONNECT_ID_ERROR, other.next().getNetErrorEnum());

        // the proof rebinds the old channel to the new connection, with a fresh handshake
        Client repaired = new Client();
        // The repairing client takes over first's key pair for the fresh handshake that follows
        // the repair.
        repaired.setKeyPair(first.getKeyPair());
        // A valid proof is first's connect id encrypted with first's private key.
        repaired.repair(first.getConnectId(), NetSecurityUtil.rsaPrivateKeyEncrypt(first.getConnectId(), first.getKeyPair().getPrivate()));
        assertTrue(repaired.handshake.await(5, TimeUnit.SECONDS));
        assertArrayEquals(first.getConnectId(), repaired.getConnectId());
        NetChannel rebound = ChannelService.findChannel(new String(first.getConnectId()));
        // The old channel's bound context now points at the repaired client's socket, which shows
        // the rebinding.
        assertEquals(repaired.localAddress(), ((ChannelHandlerContext) rebound.getBindChannel()).channel().remoteAddress());

        Client old = new Client().initAndWait();
        old.login("role-3");
        // A second login with the same rid sends the earlier connection a BE_REPLACED notify.
        new Client().initAndWait().login("role-3");
        ClientNetMsg replaced = old.next();
        assertEquals(PackageEnum.NOTIFY, replaced.getPackageType());
        assertEquals(NotifyMsgCode.BE_REPLACED, replaced.getMsgCode());
    }
}
