/*
 * Static helpers for checksums and RSA. They compute a CRC-32 packed into four big-endian bytes,
 * rebuild an RSA public key from X.509-encoded bytes, and run RSA encryption and decryption with
 * either key. The public-encrypt and private-decrypt pair cut the input into fixed-size chunks and
 * join each chunk's output. The private-encrypt and public-decrypt pair pass the whole input to a
 * single doFinal call. Each method creates its own Cipher, so calls share no state.
 */
package gamebase.net.base.util;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

public class NetSecurityUtil {

    /**
     * CRC-32，按大端顺序返回4字节
     */
    public static byte[] calculateCRC32(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        long crcValue = crc32.getValue();
        byte b1 = (byte) (crcValue & 0xFF);
        byte b2 = (byte) ((crcValue >> 8) & 0xff);
        byte b3 = (byte) ((crcValue >> 16) & 0xff);
        byte b4 = (byte) ((crcValue >> 24) & 0xff);
        // Bytes are taken from low to high and returned in reverse, so a checksum of 0x12345678
        // becomes {0x12, 0x34, 0x56, 0x78}.
        return new byte[] {b4, b3, b2, b1};
    }

    public static PublicKey buildPublicKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(data);
        // RSA非对称加密算法
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // 获取公钥对象
        return keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * 公钥加密数据
     */
    public static byte[] rsaPublicKeyEncrypt(byte[] data, PublicKey publicKey) throws Exception {

        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        int dataLen = data.length;
        int offset = 0;
        // Plaintext is cut into chunks of at most 117 bytes, each encrypted on its own and
        // appended; 300 bytes become chunks of 117, 117 and 66.
        int maxBlockSize = 117;

        // 二进制数据写出流
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Empty input skips the loop and returns an empty array.
        while (dataLen > offset) {
            // 剩余长度
            int remainLength = dataLen - offset;
            // 当前块长度
            int currentBlockSize = Math.min(remainLength, maxBlockSize);
            // 加密一段数据
            byte[] cacheData = cipher.doFinal(data, offset, currentBlockSize);
            // 写入结果
            out.write(cacheData);

            offset += currentBlockSize;
        }

        out.close();
        return out.toByteArray();
    }

    /**
     * 私钥解密
     */
    public static byte[] rsaPrivateKeyDecrypt(byte[] data, PrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        int dataLen = data.length;
        int offset = 0;
        // Ciphertext is read back in blocks of up to 128 bytes, so each block must be exactly one
        // chunk's output from the encrypt side.
        int maxBlockSize = 128;

        // 二进制数据写出流
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while (dataLen > offset) {
            // 剩余长度
            int remainLength = dataLen - offset;
            // 当前块长度
            int currentBlockSize = Math.min(remainLength, maxBlockSize);
            // 解密一段数据
            byte[] cacheData = cipher.doFinal(data, offset, currentBlockSize);
            // 写入结果
            out.write(cacheData);

            offset += currentBlockSize;
        }

        out.close();
        return out.toByteArray();
    }

    /**
     * 私钥加密
     */
    public static byte[] rsaPrivateKeyEncrypt(byte[] data, PrivateKey privateKey) throws Exception {

        // No chunking here, so input longer than the key allows makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        // 加密得到二进制密文
        return cipher.doFinal(data);
    }

    /**
     * 公钥解密
     */
    public static byte[] rsaPublicKeyDecrypt(byte[] data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        // 解密得到二进制明文
        return cipher.doFinal(data);
    }
}
