/*
 * Wraps a single NetMsg, fixed at construction, for the push cache and hands it back through
 * getMsg.
 */
package gamebase.net.base.push;

import gamebase.net.base.msg.NetMsg;

/**
 * 推送缓存信息,推送未被客户端确认前保存,用于重发
 */
public class PushInfo {

    /**
     * 推送消息
     */
    private NetMsg msg;

    public PushInfo(NetMsg msg) {
        this.msg = msg;
    }

    public NetMsg getMsg() {
        return msg;
    }
}
