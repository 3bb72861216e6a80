/*
 * Runs the standard Netty TCP server and one client in a single process so that a login and a
 * request each get a response. main picks a free port, starts the server with ServerHandler,
 * connects the client, waits for the handshake, then sends the login and a hello request and waits
 * for both responses. Latches link the client's callback threads to main, and the exit code
 * reports whether both answers came within five seconds.
 */
package gamebase.net.example;

import gamebase.net.NetService;
import gamebase.net.base.channel.ChannelService;
import gamebase.net.base.channel.NetChannel;
import gamebase.net.base.client.ClientNetChannel;
import gamebase.net.base.client.ClientNetHandler;
import gamebase.net.base.client.ClientNetMsg;
import gamebase.net.base.config.NetConfig;
import gamebase.net.base.enums.NetEnum;
import gamebase.net.base.enums.PackageEnum;
import gamebase.net.base.handler.NetHandler;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgUtil;
import gamebase.net.tcp.netty.standard.channel.NettyClientNetChannel;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 标准tcp示例: 启动服务器, 客户端连接, 登录, 发送一个请求并打印返回, 然后关闭
 */
public class NetExample {

    /**
     * 服务器业务处理: 登录请求绑定rid, 每个请求都返回一条响应
     */
    static class ServerHandler extends NetHandler {
        @Override
        public void messageReceived(NetChannel channel, NetMsg msg) {
            // Only requests are answered; messages of any other package type are ignored.
            if (msg.getPackageType() != PackageEnum.REQUEST) {
                return;
            }
            if (msg.getMsgCode() == NetConfig.DEFAULT_LOGIN_MSG_CODE) {
                // Login binds the message's rid to the channel before the response is built, and
                // the login request is then answered like any other.
                channel.onLoginSucc(msg.getRid());
            }
            String answer = "server got [" + new String(msg.getData()) + "] from " + msg.getRid();
            NetMsg response = NetMsgUtil.buildResponseMsg(msg.getMsgCode(), msg.getRequestId(), answer.getBytes());
            // The response is put in the channel's response cache before it is sent.
            channel.addResponseCache(response);
            channel.sendMsg(response);
        }
    }

    public static void main(String[] args) throws Exception {
        int port;
        // Binding to port 0 lets the system choose a free port; the socket is closed again so the
        // server can bind that port next.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NetService.startNet(NetEnum.NETTY_TCP_STANDARD, port, new ServerHandler());

        CountDownLatch handshake = new CountDownLatch(1);
        // Two counts: one for the login response and one for the hello response.
        CountDownLatch responses = new CountDownLatch(2);
        NettyClientNetChannel client = new NettyClientNetChannel();
        client.setHandshakeSuccCallBack(handshake::countDown);
        client.connect("127.0.0.1", port, new ClientNetHandler() {
            @Override
            public void messageReceived(ClientNetChannel ps, NetMsg msg) {
                if (msg.getPackageType() == PackageEnum.RESPONSE) {
                    // The cast relies on the client channel delivering responses as ClientNetMsg.
                    ClientNetMsg response = (ClientNetMsg) msg;
                    System.out.println("response " + response.getRequestId() + ": " + new String(response.getData()));
                    responses.countDown();
                }
            }
        }, 1);
        client.init();
        // Carries on after five seconds even if the handshake has not finished.
        handshake.await(5, TimeUnit.SECONDS);

        client.setRid("player-1");
        client.sendRequestMsg(NetConfig.DEFAULT_LOGIN_MSG_CODE, "login".getBytes(), "1.0");
        client.sendRequestMsg(1001, "hello".getBytes(), "1.0");
        boolean answered = responses.await(5, TimeUnit.SECONDS);

        client.close();
        NetService.stop();
        ChannelService.shutdown();
        // Exit status is 0 only when both responses arrived in time, otherwise 1.
        System.exit(answered ? 0 : 1);
    }
}
