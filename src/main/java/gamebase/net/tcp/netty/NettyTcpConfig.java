/*
 * Holds the socket and event-loop options for the Netty TCP server and client. Each field starts
 * at a default taken from NetConfig, from NetUtil.SOMAXCONN or from a literal, and is read back
 * through getters alone. toString prints every field for logging.
 */
package gamebase.net.tcp.netty;

import gamebase.net.base.config.NetConfig;

import io.netty.util.NetUtil;

/**
 * Netty TCP options for NettyTcpNet and NettyClientTcpNet; a thread count of 0 means Netty's default.
 */
public class NettyTcpConfig {

    /**
     * server端是否使用epoll
     */
    private boolean useEpoll = NetConfig.DEFAULT_TCP_USE_EPOLL;

    /**
     * client端是否使用epoll
     */
    private boolean clientUseEpoll = NetConfig.DEFAULT_CLIENT_TCP_USE_EPOLL;

    /**
     * Defaults to one boss thread, while the worker count below defaults to 0 and so to Netty's
     * default.
     */
    private int bossThreadNum = 1;

    private int workerThreadNum = 0;

    private boolean keepAlive = false;

    /**
     * Value for TCP_NODELAY; true turns off Nagle's algorithm, so small writes go out without
     * waiting to be coalesced.
     */
    private boolean tcpNoDalay = true;

    /**
     * -1 keeps SO_LINGER off
     */
    private int soLinger = -1;

    /**
     * Value for SO_REUSEADDR, on by default so a restarted server can bind a port still held by
     * old connections in TIME_WAIT.
     */
    private boolean reuseAddress = true;

    /**
     * Accept queue length, defaulting to the maximum Netty reads from the operating system.
     */
    private int backlog = NetUtil.SOMAXCONN;

    /**
     * SO_SNDBUF here and SO_RCVBUF below, sizes in bytes, both taken from NetConfig constants.
     */
    private int sendBufferSize = NetConfig.NETTY_TCP_SO_SNDBUF;

    private int receiveBufferSize = NetConfig.NETTY_TCP_SO_RCVBUF;

    /**
     * io与任务处理的时间比例,1..100
     */
    private int ioRatio = 50;

    public boolean isUseEpoll() {
        return useEpoll;
    }

    public boolean isClientUseEpoll() {
        return clientUseEpoll;
    }

    public int getBossThreadNum() {
        return bossThreadNum;
    }

    public int getWorkerThreadNum() {
        return workerThreadNum;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isTcpNoDalay() {
        return tcpNoDalay;
    }

    public int getSoLinger() {
        return soLinger;
    }

    public boolean isReuseAddress() {
        return reuseAddress;
    }

    public int getBacklog() {
        return backlog;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public int getIoRatio() {
        return ioRatio;
    }

    @Override
    public String toString() {
        return "NettyTcpConfig{useEpoll=" + useEpoll + ", clientUseEpoll=" + clientUseEpoll + ", bossThreadNum="
                + bossThreadNum + ", workerThreadNum=" + workerThreadNum + ", keepAlive=" + keepAlive
                + ", tcpNoDalay=" + tcpNoDalay + ", soLinger=" + soLinger + ", reuseAddress=" + reuseAddress
                + ", backlog=" + backlog + ", sendBufferSize=" + sendBufferSize + ", receiveBufferSize="
                + receiveBufferSize + ", ioRatio=" + ioRatio + "}";
    }
}
