/*
 * Tests PropertiesUtils loading and lookups against files in a JUnit temporary folder that the
 * system property config.dir points at during each test. Encrypted fixture files are built in two
 * layers: aes encrypts the text with KEY, which setup also writes as the "key" entry of
 * aeskey.sec, and EncryptOutputUtils then wraps that result with the key of DecryptInputUtils. The
 * tests check which reading, encrypted or plain, is chosen from encrypt.conf, a sibling .ept file,
 * a named mode file, ../etc/encrypt.conf or an explicit flag. Setup and teardown work as a pair,
 * so config.dir is put back after every test.
 */
package com.jalrolix.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrolix.common.shared.ConverterUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesUtilsTest {

    /**
     * Base64 AES key that setup writes into aeskey.sec and that aes uses, so the inner layer of
     * each fixture matches the key the loader is given.
     */
    private static final String KEY = "fdmvvcBiG6wqZ7n9EONUCg==";

    @TempDir
    Path dir;
    /**
     * Value of config.dir from before the test, or null when it was unset, kept so teardown can
     * restore it.
     */
    private String savedConfigDir;

    @BeforeEach
    void useTemporaryConfigDir() throws IOException {
        // The old value is read before it is overwritten; in the other order the real setting
        // would be lost.
        savedConfigDir = System.getProperty("config.dir");
        System.setProperty("config.dir", dir.toString());
        write("aeskey.sec", "key=" + KEY + "\n");
    }

    @AfterEach
    void restoreConfigDir() {
        // System.setProperty rejects a null value, so an originally unset property has to be
        // cleared instead.
        if (savedConfigDir == null) {
            System.clearProperty("config.dir");
        } else {
            System.setProperty("config.dir", savedConfigDir);
        }
    }

    private String write(String name, String text) throws IOException {
        Path file = dir.resolve(name);
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /**
     * Inner layer only; reader and stream loads receive this text directly, without the file
     * wrapping.
     */
    private static String aes(String text) throws Exception {
        return ConverterUtil.aesEncrypt(ConverterUtil.createSecretKey(KEY), text);
    }

    /**
     * The file holds the Base64 ciphertext of the Base64 text that aes returns, so two decryptions
     * recover the text.
     */
    private String encrypted(String name, String text) throws Exception {
        String file = dir.resolve(name).toString();
        EncryptOutputUtils.encrypt(file, aes(text));
        return file;
    }

    @Test
    void mainPrintsTheShippedConfigLines() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured only while main runs and is restored in finally, so a failing main
        // does not leave later output redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            com.jalrolix.utility.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String expected = "";
        // Path is relative to the working directory, not config.dir; each line gets the platform
        // separator, so the output must match line for line, including the final break.
        for (String line : Files.readAllLines(Paths.get("config/config.txt"))) {
            expected += line + System.lineSeparator();
        }
        assertEquals(expected, printed.toString());
    }

    @Test
    void loadPropertiesTakesTheModeFromEncryptConf() throws Exception {
        PropertiesUtils pro = new PropertiesUtils();
        // No encrypt.conf exists yet, so the test expects the file to be read as encrypted by
        // default.
        pro.loadProperties(encrypted("secret.txt", "name=secret\n"));
        assertEquals("secret", pro.getProperty("name"));

        // Written into config.dir after the first load; the next load must see it and switch to
        // plain text.
        write("encrypt.conf", "IsEnCrypted=false\n");
        pro.loadProperties(write("plain.txt", "name=plain\n"));
        assertEquals("plain", pro.getProperty("name"));
    }

    @Test
    void loadPropertiesEptTakesTheModeFromTheSiblingFile() throws Exception {
        PropertiesUtils pro = new PropertiesUtils();
        // With no secret.txt.ept beside the file, the load is expected to fall back to encrypted.
        pro.loadPropertiesEpt(encrypted("secret.txt", "name=secret"));
        assertEquals("secret", pro.getProperty("name"));

        write("plain.txt.ept", "IsEnCrypted=false");
        pro.loadPropertiesEpt(write("plain.txt", "name=plain"));
        assertEquals("plain", pro.getProperty("name"));

        // A bare relative name resolves against the working directory, so both files are created
        // there and deleted in finally.
        Path bare = Paths.get("bare.txt");
        Path bareMode = Paths.get("bare.txt.ept");
        try {
            Files.write(bare, "name=bare".getBytes(StandardCharsets.UTF_8));
            Files.write(bareMode, "IsEnCrypted=false".getBytes(StandardCharsets.UTF_8));
            pro.loadPropertiesEpt("bare.txt");
            assertEquals("bare", pro.getProperty("name"));
        } finally {
            Files.delete(bare);
            Files.delete(bareMode);
        }
    }

    @Test
    void loadPropertiesTakesTheModeFromTheNamedFile() throws Exception {
        PropertiesUtils pro = new PropertiesUtils();
        pro.loadProperties(write("plain.txt", "name=plain"), write("mode.conf", "IsEnCrypted=false"));
        assertEquals("plain", pro.getProperty("name"));

        // The named mode file is absent, so the encrypted reading is expected.
        pro.loadProperties(encrypted("secret.txt", "name=secret"), dir.resolve("missing.conf").toString());
        assertEquals("secret", pro.getProperty("name"));
    }

    @Test
    void loadPropertiesInTheGivenModeKeepsLinesOnAnEmptyPlainFile() throws Exception {
        PropertiesUtils pro = new PropertiesUtils();
        pro.loadProperties(encrypted("secret.txt", "name=secret"), true);
        assertEquals("secret", pro.getProperty("name"));

        // An empty plain file leaves the earlier "secret" in place, while the non-empty file that
        // follows replaces it.
        pro.loadProperties(write("empty.txt", ""), false);
        assertEquals("secret", pro.getProperty("name"));

        pro.loadProperties(write("plain.txt", "name=plain"), false);
        assertEquals("plain", pro.getProperty("name"));
    }

    @Test
    void readerAndStreamLoadsTakeTheModeFromEtcEncryptConf() throws Exception {
        Path etc = Paths.get("../etc");
        Path modeFile = etc.resolve("encrypt.conf");
        // Reader and stream loads take their mode from ../etc/encrypt.conf relative to the working
        // directory; an existing file there would change the expected results.
        assertTrue(Files.notExists(modeFile), "the test needs ../etc/encrypt.conf absent");
        // The trailing line break is expected to be ignored during decryption.
        String cipher = aes("name=secret") + "\n";
        PropertiesUtils pro = new PropertiesUtils();
        pro.loadProperties(new StringReader(cipher));
        assertEquals("secret", pro.getProperty("name"));
        pro.loadProperties(new ByteArrayInputStream(aes("name=stream").getBytes(StandardCharsets.UTF_8)));
        assertEquals("stream", pro.getProperty("name"));

        // Recorded before createDirectories, so finally removes ../etc only when this test created
        // it.
        boolean madeEtc = Files.notExists(etc);
        Files.createDirectories(etc);
        try {
            Files.write(modeFile, "IsEnCrypted=false\n".getBytes(StandardCharsets.UTF_8));
            pro.loadProperties(new StringReader("name=plain"));
            assertEquals("plain", pro.getProperty("name"));
        } finally {
            Files.delete(modeFile);
            if (madeEtc) {
                Files.delete(etc);
            }
        }
    }

    @Test
    void readerAndStreamLoadsInTheGivenMode() throws Exception {
        PropertiesUtils pro = new PropertiesUtils();
        pro.loadProperties(new StringReader(aes("name=secret")), true);
        assertEquals("secret", pro.getProperty("name"));
        pro.loadProperties(new ByteArrayInputStream(aes("name=stream").getBytes(StandardCharsets.UTF_8)), true);
        assertEquals("stream", pro.getProperty("name"));

        pro.loadProperties(new StringReader("name=plain"), false);
        assertEquals("plain", pro.getProperty("name"));
        pro.loadProperties(new ByteArrayInputStream("name=bytes".getBytes(StandardCharsets.UTF_8)), false);
        assertEquals("bytes", pro.getProperty("name"));
    }

    @Test
    void maxLengthCapsOneReaderLoad() throws Exception {
        // MAX_LENGTH is static and shared by every instance, so it is saved and restored in
        // finally.
        int saved = PropertiesUtils.getMAX_LENGTH();
        PropertiesUtils.setMAX_LENGTH(6);
        try {
            PropertiesUtils pro = new PropertiesUtils();
            // With a cap of 6 only "a=1\nb=" is read (a, =, 1, line break, b, =), giving the lines
            // "a=1" and "b=".
            pro.loadProperties(new StringReader("a=1\nb=2\n"), false);
            assertArrayEquals(new String[] {"a=1", "b="}, pro.getProperties());
        } finally {
            PropertiesUtils.setMAX_LENGTH(saved);
        }
    }

    @Test
    void lookupsFollowTheLineRules() throws Exception {
        PropertiesUtils pro = new PropertiesUtils();
        // Expectations traced: the later "key = last" wins and spaces around = are trimmed; "keyX"
        // does not match "key"; "port =" has an empty value and yields null; the \r of "8080\r\n"
        // is dropped.
        pro.loadProperties(new StringReader("key=first\nkey = last\nkeyX=1\nport =\nspeed = 8080\r\nmode=fast\n"), false);
        assertEquals("last", pro.getProperty("key"));
        assertEquals("1", pro.getProperty("keyX"));
        assertNull(pro.getProperty("port"));
        assertEquals("80", pro.getProperty("port", "80"));
        assertEquals("8080", pro.getProperty("speed", "1"));
        // An upper-case name matches "mode" and the value is returned upper-cased.
        assertEquals("FAST", pro.getPropertyUppered("MODE"));
        assertEquals("FAST", pro.getPropertyUppered("mode", "slow"));

        pro.clearProperties();
        assertEquals("none", pro.getProperty("key", "none"));
        assertEquals("NONE", pro.getPropertyUppered("key", "NONE"));
        // After clearing, the lookup with a default returns the default, while the one without a
        // default throws.
        assertThrows(NullPointerException.class, () -> pro.getProperty("key"));

        // The static lookup skips the null entry, the last "a" wins, and an empty "b" value falls
        // back to the default.
        String[] lines = {"a=1", null, "a = 2", "b="};
        assertEquals("2", PropertiesUtils.getProperty(lines, "a"));
        assertNull(PropertiesUtils.getProperty(lines, "b"));
        assertEquals("0", PropertiesUtils.getProperty(lines, "b", "0"));
    }

    @Test
    void decryptRejectsAFileThatIsNotEncrypted() throws Exception {
        // "name=plain" is not valid Base64, so aesDecrypt raises a GeneralSecurityException that
        // decrypt wraps as the cause.
        IOException e = assertThrows(IOException.class, () -> DecryptInputUtils.decrypt(write("plain.txt", "name=plain")));
        assertNotNull(e.getCause());
    }
}
