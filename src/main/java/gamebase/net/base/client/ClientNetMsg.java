/*
 * Extends NetMsg with what the client reads from a received message: its length, a network error
 * code and the server's current time, all set and read through plain accessors without checks.
 */
package gamebase.net.base.client;

import gamebase.net.base.enums.NetErrorEnum;
import gamebase.net.base.msg.NetMsg;

/**
 * 客户端接收到的网络消息
 *
 */
public class ClientNetMsg extends NetMsg {

    /**
     * 长度
     */
    private int length;

    /**
     * 网络错误码
     */
    private NetErrorEnum netErrorEnum;

    /**
     * 服务器当前时间
     */
    private long serverTime;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public NetErrorEnum getNetErrorEnum() {
        return netErrorEnum;
    }

    public void setNetErrorEnum(NetErrorEnum netErrorEnum) {
        this.netErrorEnum = netErrorEnum;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

}
