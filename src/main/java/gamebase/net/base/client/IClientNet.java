package gamebase.net.base.client;

import gamebase.net.base.msg.NetMsg;

/**
 * Connection contract without a handler or timeout.
 */
public interface IClientNet {

    /**
     * 连接服务器
     *
     * @param host 主机
     * @param port 端口号
     */
    boolean connect(String host, int port);

    /**
     * 发送消息
     */
    boolean sendMsg(NetMsg msg);

    /**
     * 关闭连接
     */
    void close();

}
