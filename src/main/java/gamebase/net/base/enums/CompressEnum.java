/*
 * Maps each one-byte wire key to a compression implementation, and builds the key-to-constant
 * lookup once when the enum loads.
 */
package gamebase.net.base.enums;

import com.google.common.collect.Maps;

import gamebase.net.base.comp.ICompress;
import gamebase.net.base.comp.SnappyCompress;

import java.util.Map;

/**
 * 压缩枚举
 */
public enum CompressEnum {
    /**
     * 不压缩
     */
    UNCOMPRESS(0, ICompress.NotCompress),
    /**
     * snappy压缩
     */
    SNAPPY(1, new SnappyCompress());
    /**
     * 数据key
     */
    private byte key;
    /**
     * 压缩方式
     */
    private ICompress compress;

    CompressEnum(int key, ICompress compress) {
        // The int is narrowed to a byte, so a key must lie in -128..127 to be found again by
        // getCompressEnum.
        this.key = (byte) key;
        this.compress = compress;
    }

    public byte getKey() {
        return this.key;
    }

    public ICompress getCompress() {
        return compress;
    }

    private static Map<Byte, CompressEnum> data = Maps.newConcurrentMap();

    static {
        for (CompressEnum type : CompressEnum.values()) {
            data.put(type.getKey(), type);
        }
    }

    /**
     * A key with no constant, e.g. 5, returns null, so callers check the result before calling
     * getCompress.
     */
    public static CompressEnum getCompressEnum(byte key) {
        return data.get(key);
    }
}
