package com.jalrolix.security;

import com.jalrolix.common.shared.ConverterUtil;

import java.security.GeneralSecurityException;

/**
 * The second layer of part 002's encrypted properties: AES with a key of its own.
 */
public class PassTranformer {

    /**
     * The AES key, as Base64, of the text that decrypt takes.
     */
    public static final String KEY = "dqMOrFgQahLv0ud7cB4dOg==";

    /**
     * content is the Base64 AES text made with KEY; returns the plain text.
     */
    public static String decrypt(String content) throws GeneralSecurityException {
        return ConverterUtil.aesDecrypt(ConverterUtil.createSecretKey(KEY), content);
    }
}
