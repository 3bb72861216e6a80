/*
 * Tags a data message as request, response, notify, push or push confirmation with a one-byte key,
 * plus a reverse lookup for decoding.
 */
package gamebase.net.base.enums;

import java.util.HashMap;

/**
 * 包类型
 */
public enum PackageEnum {
    /**
     * 空包
     */
    NULL(0),
    /**
     * 请求包
     */
    REQUEST(1),
    /**
     * 响应包
     */
    RESPONSE(2),
    /**
     * 通知包
     */
    NOTIFY(3),
    /**
     * 推送包
     */
    PUSH(4),
    /**
     * 推送确认包
     */
    PUSH_CONFIRM(5),
    /**
     * The lone semicolon ends the constant list, so new constants can be added above it without
     * editing this line.
     */
    ;

    private byte key;

    PackageEnum(int key) {
        this.key = (byte) key;
    }

    public byte getKey() {
        return this.key;
    }

    private static HashMap<Byte, PackageEnum> data = new HashMap<>();

    static {
        for (PackageEnum t : PackageEnum.values()) {
            data.put(t.getKey(), t);
        }
    }

    /**
     * A byte with no constant, e.g. 9, returns NULL instead of null.
     */
    public static PackageEnum getType(byte b) {
        if (!data.containsKey(b)) {
            return NULL;
        }
        return data.get(b);
    }
}
