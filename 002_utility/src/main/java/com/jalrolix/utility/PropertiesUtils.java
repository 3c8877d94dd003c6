/*
 * Loads text configuration into an array of lines and looks up key=value entries in it. Each
 * loadProperties variant makes one read call for up to MAX_LENGTH characters from a file, Reader
 * or InputStream. It may decrypt that text with PassTranformer, and encrypted files first go
 * through DecryptInputUtils. The result is split on newlines into the properties field. Variants
 * without an explicit flag read IsEnCrypted from a plain encrypt.conf through a temporary
 * instance, and the instance lookups need a prior load.
 */
package com.jalrolix.utility;

import com.jalrolix.security.PassTranformer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import utils.Config;

public class PropertiesUtils {
	/**
	 * Static, so setMAX_LENGTH changes later loads on every instance; characters beyond this count
	 * are never read.
	 */
	private static int MAX_LENGTH = 10000;

	/**
	 * Lines of the last loaded text, split on '\n' only; a trailing '\r' stays here and is removed
	 * by the trim in each lookup.
	 */
	private String[] properties;

	public void loadProperties(String fileName) throws IOException, Exception {
		String contentEnCrypted = null;
		PropertiesUtils pro = new PropertiesUtils();
		// Looks for encrypt.conf in the configured directory; when it is missing, the file is
		// treated as encrypted.
		File encryptModeFile = new File(Config.getConfigDir() + File.separator
				+ "encrypt.conf");
		boolean isEnCryptFile = true;

		// doc nhanh cau hinh encrypt tu file config
		if (encryptModeFile.exists()) {
			FileReader encryptedModeReader = new FileReader(encryptModeFile);
			pro.loadProperties(encryptedModeReader, false);
			// Boolean.valueOf gives true only for "true" in any letter case, so a value such as
			// "yes" selects plain reading.
			isEnCryptFile = Boolean.valueOf(pro.getProperty("IsEnCrypted",
					"true"));
			encryptedModeReader.close();
			pro.clearProperties();
		}

		String contentDeCrypted;

		if (isEnCryptFile) {
			// Encrypted files take two steps: DecryptInputUtils reads and decrypts the file, then
			// PassTranformer decrypts that text.
			contentEnCrypted = DecryptInputUtils.decrypt(fileName);
			contentDeCrypted = PassTranformer.decrypt(contentEnCrypted);
		} else {
			Reader reader = new FileReader(fileName);
			char[] buffer = new char[MAX_LENGTH];
			// A single read may return fewer characters than the file holds; Math.max turns -1 for
			// an empty file into 0, giving an empty string and a one-element array.
			int length = Math.max(reader.read(buffer), 0);
			char[] realBuffer = new char[length];
			System.arraycopy(buffer, 0, realBuffer, 0, length);
			contentDeCrypted = new String(realBuffer);
			reader.close();
		}

		properties = contentDeCrypted.split("\n");
	}

	public void loadProperties(String fileName, boolean isEnCryptFile) throws IOException, Exception {
		String contentEnCrypted = null;

		String contentDeCrypted;
			if (isEnCryptFile) {
				contentEnCrypted = DecryptInputUtils.decrypt(fileName);
				contentDeCrypted = PassTranformer.decrypt(contentEnCrypted);
			} else {
				Reader reader = new FileReader(fileName);
				char[] buffer = new char[MAX_LENGTH];
				int length = reader.read(buffer);
				// Unlike the other loaders, an empty file returns here and leaves the previously
				// loaded properties in place.
				if(length <= 0) {
					reader.close();
					return;
				}
				char[] realBuffer = new char[length];
				System.arraycopy(buffer, 0, realBuffer, 0, length);
				contentDeCrypted = new String(realBuffer);
				reader.close();
			}
		properties = contentDeCrypted.split("\n");
	}

	/**
	 * The content is read before encrypt.conf is checked, and that check uses ../etc relative to
	 * the working directory rather than Config.getConfigDir(); the caller's reader is not closed
	 * here.
	 */
	public void loadProperties(Reader reader) throws IOException, Exception {
		char[] buffer = new char[MAX_LENGTH];
		int length = Math.max(reader.read(buffer), 0);
		char[] realBuffer = new char[length];
		System.arraycopy(buffer, 0, realBuffer, 0, length);
		String contentEnCrypted = new String(realBuffer);

		PropertiesUtils pro = new PropertiesUtils();
		File encryptModeFile = new File("../etc/encrypt.conf");
		boolean isEnCryptFile = true;

		// doc nhanh cau hinh encrypt tu file config
		if (encryptModeFile.exists()) {
			FileReader encryptedModeReader = new FileReader("../etc/encrypt.conf");
			pro.loadProperties(encryptedModeReader, false);
			isEnCryptFile = Boolean.valueOf(pro.getProperty("IsEnCrypted",
					"true"));
			encryptedModeReader.close();
			pro.clearProperties();
		}

		String contentDeCrypted;

		if (isEnCryptFile) {
			contentDeCrypted = PassTranformer.decrypt(contentEnCrypted);
		} else {
			contentDeCrypted = contentEnCrypted;
		}
		
		properties = contentDeCrypted.split("\n");
	}
	
	public void loadProperties(InputStream inputStream) throws IOException, Exception {
		char[] buffer = new char[MAX_LENGTH];
		// InputStreamReader decodes with the platform default charset; the stream is left open for
		// the caller.
		Reader reader = new InputStreamReader(inputStream);
		int length = Math.max(reader.read(buffer), 0);
		char[] realBuffer = new char[length];
		System.arraycopy(buffer, 0, realBuffer, 0, length);
		String contentEnCrypted = new String(realBuffer);

		PropertiesUtils pro = new PropertiesUtils();
		File encryptModeFile = new File("../etc/encrypt.conf");
		boolean isEnCryptFile = true;

		// doc nhanh cau hinh encrypt tu file config
		if (encryptModeFile.exists()) {
			FileReader encryptedModeReader = new FileReader("../etc/encrypt.conf");
			pro.loadProperties(encryptedModeReader, false);
			isEnCryptFile = Boolean.valueOf(pro.getProperty("IsEnCrypted",
					"true"));
			encryptedModeReader.close();
			pro.clearProperties();
		}

		String contentDeCrypted;

		if (isEnCryptFile) {
			contentDeCrypted = PassTranformer.decrypt(contentEnCrypted);
		} else {
			contentDeCrypted = contentEnCrypted;
		}
		
		properties = contentDeCrypted.split("\n");
	}

	/**
	 * No encrypt.conf lookup here; the flag-less loaders call this with false to read encrypt.conf
	 * itself as plain text.
	 */
	public void loadProperties(Reader reader, boolean isEnCryptFile)
			throws IOException, Exception {
		char[] buffer = new char[MAX_LENGTH];
		int length = Math.max(reader.read(buffer), 0);
		char[] realBuffer = new char[length];
		System.arraycopy(buffer, 0, realBuffer, 0, length);
		String contentEnCrypted = new String(realBuffer);

		String contentDeCrypted;

		if (isEnCryptFile) {
			contentDeCrypted = PassTranformer.decrypt(contentEnCrypted);
		} else {
			contentDeCrypted = contentEnCrypted;
		}
		properties = contentDeCrypted.split("\n");
	}
	
	public void loadProperties(InputStream inputStream, boolean isEnCryptFile) throws IOException, Exception {
		char[] buffer = new char[MAX_LENGTH];
		Reader reader = new InputStreamReader(inputStream);
		int length = Math.max(reader.read(buffer), 0);
		char[] realBuffer = new char[length];
		System.arraycopy(buffer, 0, realBuffer, 0, length);
		String contentEnCrypted = new String(realBuffer);

		String contentDeCrypted;

		if (isEnCryptFile) {
			contentDeCrypted = PassTranformer.decrypt(contentEnCrypted);
		} else {
			contentDeCrypted = contentEnCrypted;
		}
		
		properties = contentDeCrypted.split("\n");
	}

	public static String getProperty(String[] properties, String propertyName,
			String defaultValue) {
		String propertyValue = null;
		for (int i = 0; i < properties.length; i++) {
			String line = properties[i];
			if (line != null) {
				line = line.trim();
				// propertyName goes into the pattern unescaped, so regex characters in it act as
				// syntax; a match needs at least one character after '='.
				if (line.matches(propertyName + "((\\s+=)|(=)).+")) {
					// For the line "port = 8080" and the name port, splitting on "port\s+=" gives
					// ["", " 8080"], and trimming element 1 yields "8080"; the loop does not stop,
					// so the last matching line wins.
					propertyValue = line.split(propertyName
							+ "((\\s+=)|(=))")[1].trim();
				}
			}
		}
		if (propertyValue == null) {
			propertyValue = defaultValue;
		}
		return propertyValue;
	}

	/**
	 * Same scan without a fallback: returns null when no line matches.
	 */
	public static String getProperty(String[] properties, String propertyName) {
		String propertyValue = null;
		for (int i = 0; i < properties.length; i++) {
			String line = properties[i];
			if (line != null) {
				line = line.trim();
				if (line.matches(propertyName + "((\\s+=)|(=)).+")) {
					propertyValue = line.split(propertyName
							+ "((\\s+=)|(=))")[1].trim();
				}
			}
		}
		return propertyValue;
	}

	public String getProperty(String propertyName, String defaultValue) {
		String propertyValue = null;
		// With nothing loaded, the default is returned instead of scanning.
		if (properties == null) {
			propertyValue = defaultValue;
		} else {
			for (int i = 0; i < properties.length; i++) {
				String line = properties[i];
				if (line != null) {
					line = line.trim();
					if (line.matches(propertyName + "((\\s+=)|(=)).+")) {
						propertyValue = line.split(propertyName
								+ "((\\s+=)|(=))")[1].trim();
					}
				}
			}
		}
		if (propertyValue == null) {
			propertyValue = defaultValue;
		}
		return propertyValue;
	}

	/**
	 * Both the line and the name are upper-cased before matching, so the lookup ignores case and
	 * the value comes back upper-cased, e.g. "mode=Fast" gives "FAST".
	 */
	public String getPropertyUppered(String propertyName, String defaultValue) {
		String propertyValue = null;
		if (properties == null) {
			propertyValue = defaultValue;
		} else {
			for (int i = 0; i < properties.length; i++) {
				String line = properties[i];
				if (line != null) {
					line = line.toUpperCase();
					line = line.trim();
					if (line.matches(propertyName.toUpperCase()
							+ "((\\s+=)|(=)).+")) {
						propertyValue = line.split(propertyName.toUpperCase()
								+ "((\\s+=)|(=))")[1].trim();
					}
				}
			}
		}
		if (propertyValue == null) {
			propertyValue = defaultValue;
		}
		return propertyValue;
	}

	/**
	 * Reads properties directly, so a load must come first; returns null when no line matches.
	 */
	public String getProperty(String propertyName) {
		String propertyValue = null;
		for (int i = 0; i < properties.length; i++) {
			String line = properties[i];
			if (line != null) {
				line = line.trim();
				if (line.matches(propertyName + "((\\s+=)|(=)).+")) {
					propertyValue = line.split(propertyName
							+ "((\\s+=)|(=))")[1].trim();
				}
			}
		}
		return propertyValue;
	}

	/**
	 * Returns null when no line matches, and the value it returns is upper-cased.
	 */
	public String getPropertyUppered(String propertyName) {
		String propertyValue = null;
		for (int i = 0; i < properties.length; i++) {
			String line = properties[i];
			if (line != null) {
				line = line.toUpperCase();
				line = line.trim();
				if (line
						.matches(propertyName.toUpperCase() + "((\\s+=)|(=)).+")) {
					propertyValue = line.split(propertyName.toUpperCase()
							+ "((\\s+=)|(=))")[1].trim();
				}
			}
		}
		return propertyValue;
	}

	/**
	 * After this, the lookups that take a default return that default.
	 */
	public void clearProperties() {
		properties = null;
	}

	public static int getMAX_LENGTH() {
		return MAX_LENGTH;
	}

	public static void setMAX_LENGTH(int maxLength) {
		MAX_LENGTH = maxLength;
	}

	/**
	 * Returns the field's own array, so edits to its elements affect later lookups.
	 */
	public String[] getProperties() {
		return properties;
	}

	public void setProperties(String[] properties) {
		this.properties = properties;
	}
}
