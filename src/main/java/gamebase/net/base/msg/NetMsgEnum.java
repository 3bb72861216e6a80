/*
 * Gives each network message kind a one-byte key and a reverse lookup for decoding the type byte.
 */
package gamebase.net.base.msg;

import java.util.HashMap;

/**
 * 网络消息类型枚举
 */
public enum NetMsgEnum {
    /**
     * 数据包
     */
    DATA(0),
    /**
     * 心跳消息
     */
    PING(1),
    /**
     * 初始化消息
     */
    INIT(16),
    /**
     * 修复消息
     */
    REPAIR(17),
    /**
     * 握手消息
     */
    HANDSHAKE(18),
    /**
     * 关闭消息
     */
    CLOSE(19),
    /**
     * 广播消息
     */
    BROADCAST(32),
    /**
     * 错误消息
     */
    ERROR(255);

    private byte key = 0;

    NetMsgEnum(int key) {
        // ERROR's 255 does not fit a signed byte and becomes -1, so getNetMsgEnum((byte) -1)
        // returns ERROR.
        this.key = (byte) key;
    }

    public byte value() {
        return key;
    }

    private static HashMap<Byte, NetMsgEnum> map = new HashMap<>();

    static {
        for (NetMsgEnum t : NetMsgEnum.values()) {
            map.put(t.value(), t);
        }
    }

    /**
     * Returns null for a byte with no kind, e.g. 2.
     */
    public static NetMsgEnum getNetMsgEnum(byte b) {
        return map.get(b);
    }

}
