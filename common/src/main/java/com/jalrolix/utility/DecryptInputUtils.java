package com.jalrolix.utility;

import com.jalrolix.common.shared.ConverterUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

/**
 * Reads files written by EncryptOutputUtils.
 */
public class DecryptInputUtils {

    /**
     * The AES key, as Base64, of the files that EncryptOutputUtils writes.
     */
    static final String KEY = "D3221yRRDjKi1DaZz5beyA==";

    /**
     * Returns the whole text of fileName, decrypted. A file that is not such a file raises an
     * IOException whose cause tells why.
     */
    public static String decrypt(String fileName) throws IOException {
        String content = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
        try {
            return ConverterUtil.aesDecrypt(ConverterUtil.createSecretKey(KEY), content);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt " + fileName, e);
        }
    }
}
