package gamebase.net.base.client;

import gamebase.net.base.msg.NetMsg;

/**
 * Like IClientNet, but the caller supplies the handler and a connect timeout in seconds.
 */
public interface IClientNetChannel {

    /**
     * 连接服务器
     *
     * @param host       主机
     * @param port       端口号
     * @param handler    消息处理器
     * @param timeoutSec 超时时间
     */
    boolean connect(String host, int port, ClientNetHandler handler, int timeoutSec);

    /**
     * 发送消息
     */
    boolean sendMsg(NetMsg msg);

    /**
     * 关闭连接
     */
    void close();

}
