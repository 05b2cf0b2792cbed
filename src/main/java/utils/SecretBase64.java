package utils;

import android.util.Base64;

/**
 * Base64 decoding of the server's encrypted values.
 */
public class SecretBase64 {

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
