/*
 * Lists connection-level error codes, each under an int key, with a map built once at class load
 * so a received key can be turned back into its constant.
 */
package gamebase.net.base.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 网络错误类型枚举
 */
public enum NetErrorEnum {
    /**
     * 空的网络错误，表示没有网络错误
     */
    NULL(0),
    /**
     * 修复阶段客户端返回的connectId错误
     */
    REPAIR_CONNECT_ID_ERROR(1),
    /**
     * 修复阶段解密错误
     */
    REPAIR_DECRYPT_ERROR(2),
    /**
     * crc校验错误
     */
    CRC_CHECK_ERROR(3),
    /**
     * 安全方式错误
     */
    SECURITY_TYPE_ERROR(4),
    /**
     * 压缩方式出错
     */
    COMPRESS_TYPE_ERROR(5),
    /**
     * 请求id错误
     */
    REQUEST_ID_ERROR(6),
    /**
     * channel错误
     */
    CHANNEL_ERROR(7),
    /**
     * 被顶号
     */
    BE_REPLACED(8),
    /**
     * 会话数量超限
     */
    SESSION_NUMBER_EXCEED_LIMIT(9)
            ;

    NetErrorEnum(int key) {
        this.key = key;
    }


    /**
     * NetMsgUtil.buildNetErrorMsg writes this key as a 4-byte int, so keys keep their full int
     * range on the wire.
     */
    private int key;

    public int getKey() {
        return this.key;
    }


    private static Map<Integer, NetErrorEnum> data = Maps.newHashMap();

    static {
        for (NetErrorEnum type : NetErrorEnum.values()) {
            data.put(type.getKey(), type);
        }
    }

    /**
     * Keys outside 0..9, e.g. 42, map to NULL rather than null, so an unrecognized code reads as
     * no error.
     */
    public static NetErrorEnum getNetErrorEnum(int key) {
        if (!data.containsKey(key)) {
            return NetErrorEnum.NULL;
        }
        return data.get(key);
    }
}
