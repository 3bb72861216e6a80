package gamebase.net.base.msg;

import java.util.HashMap;

/**
 * 网络消息类型枚举
 */
public enum NetMsgEnum {
    /**
     * 数据包
     */
    DATA((byte) 0),
    /**
     * 心跳消息
     */
    PING((byte) 1),
    /**
     * 初始化消息
     */
    INIT((byte) 16),
    /**
     * 修复消息
     */
    REPAIR((byte) 17),
    /**
     * 握手消息
     */
    HANDSHAKE((byte) 18),
    /**
     * 关闭消息
     */
    CLOSE((byte) 19),
    /**
     * 广播消息
     */
    BROADCAST((byte) 32),
    /**
     * 错误消息
     */
    ERROR((byte) 255);

    private byte key = 0;

    NetMsgEnum(int key) {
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

    public static NetMsgEnum getNetMsgEnum(byte b) {
        return map.get(b);
    }

}
