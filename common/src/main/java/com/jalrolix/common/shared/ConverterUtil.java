package com.jalrolix.common.shared;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with keys and ciphertext carried as Base64 text.
 */
public class ConverterUtil {

    /**
     * key is the Base64 text of a 16, 24 or 32 byte AES key, e.g. the "key" entry of aeskey.sec.
     */
    public static SecretKey createSecretKey(String key) {
        return new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES");
    }

    /**
     * Returns the Base64 text of the AES ciphertext of the UTF-8 bytes of content.
     */
    public static String aesEncrypt(SecretKey key, String content) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * content is Base64 AES ciphertext; whitespace in it, such as a trailing line break, is
     * ignored. Returns the UTF-8 text.
     */
    public static String aesDecrypt(SecretKey key, String content) throws GeneralSecurityException {
        byte[] encrypted;
        try {
            encrypted = Base64.getDecoder().decode(content.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not Base64 ciphertext", e);
        }
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
