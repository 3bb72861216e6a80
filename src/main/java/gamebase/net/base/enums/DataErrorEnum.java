/*
 * Lists the error codes a data packet can carry, each under a short key, with a reverse lookup
 * that falls back to NULL for any key it does not know.
 */
package gamebase.net.base.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 数据包处理错误枚举
 */
public enum DataErrorEnum {
    /**
     * 空，表示没有数据包处理错误
     */
    NULL(0),
    /**
     * 未知错误
     */
    UNKNOWN_ERROR(-1),
    /**
     * 无效协议号
     */
    MSG_CODE_INVALID(1),
    /**
     * 解压缩出错
     */
    DECOMPRESS_ERROR(2),
    /**
     * 解编码出错
     */
    DECODE_ERROR(3),
    /**
     * 检验参数错误
     */
    CHECK_PARAM_ERROR(4);


    /**
     * 错误key
     */
    private short key = 0;

    DataErrorEnum(int key) {
        // The key is narrowed to a short; every listed key, including -1, fits without change.
        this.key = (short) key;
    }

    public short getKey() {
        return this.key;
    }

    private static Map<Short, DataErrorEnum> data = Maps.newHashMap();

    static {
        for (DataErrorEnum type : DataErrorEnum.values()) {
            data.put(type.getKey(), type);
        }
    }

    /**
     * An unknown key, e.g. 9, yields NULL (no error) rather than null, so callers need no null
     * check.
     */
    public static DataErrorEnum getDataErrorEnum(short key) {
        if (!data.containsKey(key)) {
            return DataErrorEnum.NULL;
        }
        return data.get(key);
    }
}
