/*
 * Symmetric encryption of HTTP payloads selected by SecurityEnum. CLEAR passes bytes through
 * untouched. Any other type runs a Cipher built from the enum's default key, IV and
 * transformation, then wraps the ciphertext in Base64. Decryption reverses this by Base64-decoding
 * first, and the String and JSON overloads read the result as UTF-8. Ciphers are cached per thread
 * and per type in two ThreadLocal maps, one for each direction, so a thread reuses its own
 * instance without sharing it.
 */
package gamebase.net.http.base;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import gamebase.net.base.enums.SecurityEnum;
import gamebase.net.base.security.SecurityConfig;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按安全类型加密解密，密文使用base64编码，cipher按线程缓存
 *
 */
public class HttpSecurityUtil {

    private static Logger logger = LoggerFactory.getLogger(HttpSecurityUtil.class);

    // 线程内管理加密解密cipher
    public static ThreadLocal<Map<SecurityEnum, Cipher>> encryptClipher = new ThreadLocal<Map<SecurityEnum, Cipher>>();
    public static ThreadLocal<Map<SecurityEnum, Cipher>> decryptClipher = new ThreadLocal<Map<SecurityEnum, Cipher>>();

    public static JSONObject decryptJSON(SecurityEnum securityType, String src) {
        // getBytes uses the platform charset, which matches UTF-8 for Base64 text because it is
        // plain ASCII.
        return JSONObject.parseObject(decryptString(securityType, src.getBytes()));
    }

    public static JSONObject decryptJSON(SecurityEnum securityType, byte[] src) {
        return JSONObject.parseObject(decryptString(securityType, src));
    }

    public static String decryptString(SecurityEnum securityType, String src) {
        return getString(decrypt(securityType, src.getBytes()));
    }

    public static String decryptString(SecurityEnum securityType, byte[] src) {
        return getString(decrypt(securityType, src));
    }

    /**
     * 指定加密类和data数据解密
     */
    public static byte[] decrypt(SecurityEnum securityType, byte[] src) {
        // CLEAR returns the same array without copying or Base64 handling.
        if(securityType == SecurityEnum.CLEAR) {
            return src;
        }
        // 先base64处理一下
        byte[] contentDecode = Base64.getDecoder().decode(src);
        // Invalid Base64 fails before this try with the decoder's IllegalArgumentException; cipher
        // failures, including a null cached cipher, are rethrown as the same type.
        try {
            // 解密
            contentDecode = getDecryptClipher(securityType).doFinal(contentDecode);
        } catch (Exception e) {
            throw new IllegalArgumentException("decrypt error", e);
        }
        return contentDecode;
    }

    public static String encryptString(SecurityEnum securityType, String src) {
        return encryptString(securityType, src.getBytes());
    }

    public static String encryptString(SecurityEnum securityType, byte[] src) {
        return getString(encrypt(securityType, src));
    }

    /**
     * 指定加密类和data数据加密
     */
    public static byte[] encrypt(SecurityEnum securityType, byte[] src) {
        if(securityType == SecurityEnum.CLEAR) {
            return src;
        }

        byte[] destData = null;
        // 根据16整数倍，计算需要的长度
        int len = src.length;
        int mod = src.length % 16;
        // Input is zero-padded to a multiple of 16: 20 bytes gives mod 4 and len 32, with 12
        // trailing zeros, and those zeros come back from decrypt as part of the data.
        if (mod != 0) {
            len += 16 - mod;
            ByteBuffer buf = ByteBuffer.allocate(len);
            buf.put(src);
            destData = buf.array();
        } else {
            // A length already divisible by 16, including zero, is encrypted from the original
            // array without padding.
            destData = src;
        }

        byte[] r = null;
        try {
            r = getEncryptClipher(securityType).doFinal(destData);
        } catch (Exception e) {
            logger.error("encrypt error:", e);
        }
        // 密文进行一次base64编码
        return Base64.getEncoder().encode(r);
    }

    public static String getString(byte[] src) {
        String ret = null;
        try {
            // Invalid UTF-8 sequences become replacement characters instead of raising an error.
            ret = new String(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ret = new String(src);
        }
        return ret;
    }

    public static Cipher getEncryptClipher(SecurityEnum securityType) {
        return getThreadLocalClipher(securityType, encryptClipher, Cipher.ENCRYPT_MODE);
    }

    public static Cipher getDecryptClipher(SecurityEnum securityType) {
        return getThreadLocalClipher(securityType, decryptClipher, Cipher.DECRYPT_MODE);
    }

    public static Cipher getThreadLocalClipher(SecurityEnum securityType, ThreadLocal<Map<SecurityEnum, Cipher>> threadLocal, int mode) {
        Map<SecurityEnum, Cipher> clipherMap = threadLocal.get();
        // The first call on a thread creates the map and stores it for later calls.
        if (clipherMap == null) {
            clipherMap = Maps.newConcurrentMap();
            threadLocal.set(clipherMap);
        }

        // The builder runs once per type per thread; if it returns null, nothing is stored and the
        // next call tries again.
        return clipherMap.computeIfAbsent(securityType, (type) -> {
            SecurityConfig aesConfig = securityType.getDefaultConfig();
            byte[] encryptionKey = aesConfig.getDataKey();
            byte[] iv = aesConfig.getIv();
            // The key's algorithm name is the enum constant's name, separate from the
            // transformation string.
            SecretKey key = new SecretKeySpec(encryptionKey, securityType.name());
            try {
                Cipher cipher = Cipher.getInstance(securityType.getTransformation());
                IvParameterSpec ivPS = new IvParameterSpec(iv);
                // The cipher is initialized once with a fixed key and IV; after each doFinal it
                // resets to this state, so every reuse on the thread uses the same IV.
                cipher.init(mode, key, ivPS);
                return cipher;
            } catch (Exception e) {
                logger.error("getDecryptClipher error:", e);
            }
            return null;
        });
    }

}
