/*
 * Binds each symmetric-encryption key byte to an ISecurity implementation, a default
 * SecurityConfig and a javax.crypto transformation string. A config is initialised as its constant
 * is built, so the AES default exists as soon as the enum loads. setDefaultConfig and
 * setTransformation change state that every user of that constant shares.
 */
package gamebase.net.base.enums;

import gamebase.net.base.security.AesConfig;
import gamebase.net.base.security.AesSecurity;
import gamebase.net.base.security.ISecurity;
import gamebase.net.base.security.SecurityConfig;

import java.util.HashMap;

/**
 * 对称加密类型
 */
public enum SecurityEnum {
    /**
     * 不加密
     */
    CLEAR(0, ISecurity.CLEAR, null, null),
    /**
     * aes加密,默认配置启动时随机生成,与客户端共用密钥时用setDefaultConfig设置
     */
    AES(1, new AesSecurity(), new AesConfig(), "AES/CBC/NoPadding");
    /**
     * 加密类型key
     */
    private byte key = 0;

    /**
     * 加密实现
     */
    private ISecurity security;

    /**
     * 默认的安全配置
     */
    private SecurityConfig defaultConfig;

    /**
     * java的加密变换实现
     * 例如,基于AES实现的
     * AES/CBC/NoPadding
     * AES/ECB/NoPadding
     */
    private String transformation;

    SecurityEnum(int key, ISecurity security, SecurityConfig config, String transformation) {
        this.key = (byte) key;
        this.security = security;
        this.defaultConfig = config;
        // CLEAR passes null for both config and transformation, so its getDefaultConfig and
        // getTransformation return null and init runs only for AES.
        if (config != null) {
            config.init();
        }
        this.transformation = transformation;
    }

    public byte getKey() {
        return this.key;
    }

    public ISecurity getSecurity() {
        return this.security;
    }

    public SecurityConfig getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * Replaces the default for every later caller of getDefaultConfig on this constant.
     */
    public void setDefaultConfig(SecurityConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    private static HashMap<Byte, SecurityEnum> map = new HashMap<>();

    static {
        for (SecurityEnum t : SecurityEnum.values()) {
            map.put(t.getKey(), t);
        }
    }

    /**
     * Unknown keys, e.g. 2, return null.
     */
    public static SecurityEnum getSecurityEnum(byte b) {
        return map.get(b);
    }

    public String getTransformation() {
        return transformation;
    }

    public void setTransformation(String transformation) {
        this.transformation = transformation;
    }
}
