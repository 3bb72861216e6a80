/*
 * Creates or restores the 16-byte iv and 16-byte key of an AES config and packs them into one
 * 32-byte array, iv first, for the handshake. One of the init methods must run before
 * getSecurityConfigArray, which reads both fields.
 */
package gamebase.net.base.security;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * AES-128 CBC配置,配置数组为16字节iv加16字节密钥
 */
public class AesConfig extends SecurityConfig {

    /**
     * AES-128的密钥和CBC的iv长度
     */
    public static final int KEY_LENGTH = 16;

    private static SecureRandom random = new SecureRandom();

    public AesConfig() {
    }

    @Override
    public void init() {
        iv = new byte[KEY_LENGTH];
        dataKey = new byte[KEY_LENGTH];
        random.nextBytes(iv);
        random.nextBytes(dataKey);
    }

    @Override
    public void init(byte[] data) {
        // Layout is iv in bytes 0 to 15 and key in bytes 16 to 31; anything past byte 31 is
        // ignored.
        iv = Arrays.copyOfRange(data, 0, KEY_LENGTH);
        dataKey = Arrays.copyOfRange(data, KEY_LENGTH, KEY_LENGTH * 2);
    }

    @Override
    public byte[] getSecurityConfigArray() {
        byte[] data = Arrays.copyOf(iv, KEY_LENGTH * 2);
        System.arraycopy(dataKey, 0, data, KEY_LENGTH, KEY_LENGTH);
        return data;
    }
}
