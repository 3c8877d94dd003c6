/*
 * Tests the same PropertiesUtils loads and lookups in a JUnit temporary folder that config.dir
 * points at during each test, without writing an aeskey.sec. The inner layer of each fixture uses
 * PassTranformer.KEY, so PassTranformer.decrypt can reverse it, and EncryptOutputUtils adds the
 * outer layer for fixture files. One test runs NewClass and NewClass1 against ../etc/abc.conf.
 * Setup and teardown save and restore config.dir as a pair.
 */
package com.jalrolix.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrolix.common.shared.ConverterUtil;
import com.jalrolix.security.PassTranformer;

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

	@TempDir
	Path dir;
	/**
	 * Value of config.dir from before the test, or null when it was unset, so teardown can restore
	 * it.
	 */
	private String savedConfigDir;

	@BeforeEach
	void useTemporaryConfigDir() {
		savedConfigDir = System.getProperty("config.dir");
		System.setProperty("config.dir", dir.toString());
	}

	@AfterEach
	void restoreConfigDir() {
		// System.setProperty rejects a null value, so an unset property is cleared instead.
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

	private static String pass(String text) throws Exception {
		return ConverterUtil.aesEncrypt(ConverterUtil.createSecretKey(PassTranformer.KEY), text);
	}

	/**
	 * Outer layer with the DecryptInputUtils key around the pass text, so two decryptions recover
	 * the original.
	 */
	private String encrypted(String name, String text) throws Exception {
		String file = dir.resolve(name).toString();
		EncryptOutputUtils.encrypt(file, pass(text));
		return file;
	}

	@Test
	void newClass1PrintsWhatNewClassWrote() throws Exception {
		// The expected text that NewClass1 prints back after NewClass has stored it.
		String text = "sadsadasd4543543534..,,,,,,,!#$$^^^&&**(*(())+++sadewqr32qwr3fwsdfc21e312er..";
		Path etc = Paths.get("../etc");
		Path file = etc.resolve("abc.conf");
		boolean madeEtc = Files.notExists(etc);
		// Both checks run before main, so the finally block deletes only the file and folder that
		// this test created.
		boolean madeFile = Files.notExists(file);
		Files.createDirectories(etc);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			NewClass.main(new String[0]);
			// The stored file must not contain the text as written, only a transformed form of it.
			assertFalse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(text));
			// Output is captured only around NewClass1 and is restored in finally, even when main
			// throws.
			System.setOut(new PrintStream(printed, true));
			NewClass1.main(new String[0]);
		} finally {
			System.setOut(out);
			if (madeFile) {
				Files.deleteIfExists(file);
			}
			if (madeEtc) {
				Files.delete(etc);
			}
		}
		assertEquals(text + System.lineSeparator(), printed.toString());
	}

	@Test
	void loadPropertiesTakesTheModeFromEncryptConf() throws Exception {
		PropertiesUtils pro = new PropertiesUtils();
		pro.loadProperties(encrypted("secret.txt", "name=secret\n"));
		assertEquals("secret", pro.getProperty("name"));

		// Placed in config.dir after the first load, which ran with no mode file and was read as
		// encrypted.
		write("encrypt.conf", "IsEnCrypted=false\n");
		pro.loadProperties(write("plain.txt", "name=plain\n"));
		assertEquals("plain", pro.getProperty("name"));
	}

	@Test
	void loadPropertiesInTheGivenMode() throws Exception {
		PropertiesUtils pro = new PropertiesUtils();
		pro.loadProperties(encrypted("secret.txt", "name=secret"), true);
		assertEquals("secret", pro.getProperty("name"));

		// The empty file leaves the earlier "secret" in place; the non-empty plain file then
		// replaces it.
		pro.loadProperties(write("empty.txt", ""), false);
		assertEquals("secret", pro.getProperty("name"));

		pro.loadProperties(write("plain.txt", "name=plain"), false);
		assertEquals("plain", pro.getProperty("name"));
	}

	@Test
	void readerAndStreamLoads() throws Exception {
		// With ../etc/encrypt.conf absent, the loads that take no flag are expected to read their
		// input as pass-encrypted.
		assertTrue(Files.notExists(Paths.get("../etc/encrypt.conf")), "the test needs ../etc/encrypt.conf absent");
		PropertiesUtils pro = new PropertiesUtils();
		pro.loadProperties(new StringReader(pass("name=secret") + "\n"));
		assertEquals("secret", pro.getProperty("name"));
		pro.loadProperties(new ByteArrayInputStream(pass("name=stream").getBytes(StandardCharsets.UTF_8)));
		assertEquals("stream", pro.getProperty("name"));
		pro.loadProperties(new StringReader(pass("name=given")), true);
		assertEquals("given", pro.getProperty("name"));

		pro.loadProperties(new StringReader("name=plain"), false);
		assertEquals("plain", pro.getProperty("name"));
		pro.loadProperties(new ByteArrayInputStream("name=bytes".getBytes(StandardCharsets.UTF_8)), false);
		assertEquals("bytes", pro.getProperty("name"));
	}

	@Test
	void lookupsFollowTheLineRules() throws Exception {
		PropertiesUtils pro = new PropertiesUtils();
		// Traced: "key = last" overrides "key=first" after trimming, "port =" is empty so the
		// default applies, and the \r is dropped before upper-casing.
		pro.loadProperties(new StringReader("key=first\nkey = last\nkeyX=1\nport =\nmode=fast\r\n"), false);
		assertEquals("last", pro.getProperty("key"));
		assertEquals("80", pro.getProperty("port", "80"));
		assertEquals("FAST", pro.getPropertyUppered("mode"));
		// The name must match exactly; "keyX" does not satisfy a lookup of "key".
		assertNull(PropertiesUtils.getProperty(new String[] {"keyX=1"}, "key"));

		pro.clearProperties();
		// After clearing, the default is returned.
		assertEquals("none", pro.getProperty("key", "none"));
	}
}
