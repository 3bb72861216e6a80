/*
 * Encrypts and decrypts byte arrays with AES using the key and iv of a SecurityConfig, building a
 * new Cipher on every call through getCipher. A failure in either direction is logged and turns
 * into a null result.
 */
package gamebase.net.base.security;

import gamebase.net.base.enums.SecurityEnum;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES加密,数据补0到16的整数倍,解密后由调用方按原始长度截断
 */
public class AesSecurity implements ISecurity {

    private static Logger logger = LoggerFactory.getLogger(AesSecurity.class);

    @Override
    public byte[] encrypt(byte[] data, SecurityConfig config) {
        int mod = data.length % AesConfig.KEY_LENGTH;
        // Arrays.copyOf fills the tail with zero bytes: 20 bytes give mod 4 and a 32-byte input,
        // while 32 bytes pass unchanged.
        byte[] srcData = mod == 0 ? data : Arrays.copyOf(data, data.length + AesConfig.KEY_LENGTH - mod);
        try {
            return getCipher(Cipher.ENCRYPT_MODE, config).doFinal(srcData);
        } catch (Exception e) {
            logger.error("aes encrypt error:", e);
        }
        return null;
    }

    @Override
    public byte[] decrypt(byte[] data, SecurityConfig config) {
        try {
            return getCipher(Cipher.DECRYPT_MODE, config).doFinal(data);
        } catch (Exception e) {
            logger.error("aes decrypt error:", e);
        }
        return null;
    }

    private Cipher getCipher(int mode, SecurityConfig config) throws Exception {
        // A new Cipher per call means no Cipher instance is shared between threads; a config with
        // a null key or iv makes the spec constructors throw, which ends as a logged null.
        Cipher cipher = Cipher.getInstance(SecurityEnum.AES.getTransformation());
        cipher.init(mode, new SecretKeySpec(config.getDataKey(), "AES"), new IvParameterSpec(config.getIv()));
        return cipher;
    }
}
