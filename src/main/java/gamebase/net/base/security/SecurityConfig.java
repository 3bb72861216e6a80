/*
 * Base config for the no-encryption case: both init methods leave dataKey and iv null and the
 * config array is empty. AesConfig overrides these, and getSecurityConfigStr base64-encodes
 * whichever array the subclass returns.
 */
package gamebase.net.base.security;

import java.util.Base64;

/**
 * 对称加密配置,不加密时没有密钥,配置数组为空
 */
public class SecurityConfig {

    /**
     * 数据密钥
     */
    protected byte[] dataKey;

    /**
     * 初始向量
     */
    protected byte[] iv;

    /**
     * 生成新的配置
     */
    public void init() {
    }

    /**
     * 从配置数组还原配置
     */
    public void init(byte[] data) {
    }

    /**
     * 配置数组,握手时发给客户端
     */
    public byte[] getSecurityConfigArray() {
        return new byte[0];
    }

    /**
     * 配置数组的base64字符串
     */
    public String getSecurityConfigStr() {
        return Base64.getEncoder().encodeToString(getSecurityConfigArray());
    }

    public byte[] getDataKey() {
        return dataKey;
    }

    public byte[] getIv() {
        return iv;
    }
}
