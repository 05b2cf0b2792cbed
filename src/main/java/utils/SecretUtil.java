package utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (DESede/ECB/PKCS5Padding) decryption of values the server encrypts, such as the
 * password in the third-party login reply.
 */
public class SecretUtil {

    private static final String ALGORITHM = "DESede";

    /**
     * Decrypts src with the key. The key is the first 24 bytes of the key string, padded with zero
     * bytes when shorter. Null when the data cannot be decrypted.
     */
    public static byte[] decryptMode(byte[] src, String key) {
        try {
            SecretKey deskey = new SecretKeySpec(build3DesKey(key), ALGORITHM);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, deskey);
            return cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] build3DesKey(String key) {
        byte[] keyBytes = new byte[24];
        byte[] temp = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(temp, 0, keyBytes, 0, Math.min(temp.length, keyBytes.length));
        return keyBytes;
    }
}
