package com.jalrolix.utility;

import com.jalrolix.common.shared.ConverterUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

/**
 * Writes files that DecryptInputUtils reads back.
 */
public class EncryptOutputUtils {

    /**
     * Creates or replaces fileName with content encrypted by the key of DecryptInputUtils.
     */
    public static void encrypt(String fileName, String content) throws IOException {
        String encrypted;
        try {
            encrypted = ConverterUtil.aesEncrypt(ConverterUtil.createSecretKey(DecryptInputUtils.KEY), content);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt " + fileName, e);
        }
        Files.write(Paths.get(fileName), encrypted.getBytes(StandardCharsets.UTF_8));
    }
}
