/*
 * Loads key=value text from a file, reader or stream into an array of lines, AES-decrypting it
 * first unless the mode says plain, and then looks values up by name. Each load method sets the
 * mode either from a mode file, whose location depends on the overload, or from a boolean
 * argument. In encrypted mode it reads the key entry of aeskey.sec in the config directory through
 * a helper instance loaded in plain mode, decrypts, and stores the text split on newlines in
 * properties. The getters scan that array, so a load must come first; a later load replaces it,
 * and clearProperties drops it.
 */
package com.jalrolix.utility;

import com.jalrolix.common.shared.ConverterUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.crypto.SecretKey;

import utils.Config;

public class PropertiesUtils {

    /**
     * Upper bound on the characters taken from a Reader or InputStream: each of those loads makes
     * one read call into a buffer of this size. Being static and settable, a change affects later
     * loads on every instance.
     */
    private static int MAX_LENGTH = 10000;
    /**
     * Loaded text split on "\n", one entry per line, null until a load or setProperties; every
     * getter scans it and the last matching line wins.
     */
    private String[] properties;

    /**
     * Sets the mode from encrypt.conf in Config.getConfigDir(); a missing file means encrypted. In
     * encrypted mode the key from aeskey.sec and the result of DecryptInputUtils.decrypt(fileName)
     * go to ConverterUtil.aesDecrypt; otherwise the file is read as plain text.
     */
    public void loadProperties(String fileName) throws IOException, Exception {
        String contentEnCrypted = null;
        String contentDeCrypted;
        // The helper instance holds the mode and key files, so reading them never overwrites this
        // object's properties.
        PropertiesUtils pro = new PropertiesUtils();
        File encryptModeFile = new File(Config.getConfigDir() + File.separator + "encrypt.conf");
        boolean isEnCryptFile = true;
        if (encryptModeFile.exists()) {
            FileReader encryptedModeReader = new FileReader(encryptModeFile);
            // The mode file itself is read in plain mode; passing true here would require it to be
            // decrypted too.
            pro.loadProperties(encryptedModeReader, false);
            // Boolean.valueOf gives true only for "true" in any letter case, so IsEnCrypted=no or
            // IsEnCrypted=0 selects plain mode, while a missing entry falls back to "true".
            isEnCryptFile = Boolean.valueOf(pro.getProperty("IsEnCrypted", "true"));
            encryptedModeReader.close();
            pro.clearProperties();
        }
        if (isEnCryptFile) {
            File aesKeyFile = new File(Config.getConfigDir() + File.separator + "aeskey.sec");
            FileReader aesKeyReader = new FileReader(aesKeyFile);
            pro.loadProperties(aesKeyReader, false);
            // aeskey.sec is read as plain properties and only its key entry is used; if no line
            // matches, getProperty returns null and that null goes to createSecretKey.
            String aesKey = pro.getProperty("key");
            aesKeyReader.close();
            pro.clearProperties();
            SecretKey securKey = ConverterUtil.createSecretKey(aesKey);
            // DecryptInputUtils.decrypt is given the path, not the contents, and its result is
            // what aesDecrypt works on.
            contentEnCrypted = DecryptInputUtils.decrypt(fileName);
            contentDeCrypted = ConverterUtil.aesDecrypt(securKey, contentEnCrypted);
        } else {
            File contentFile = new File(fileName);
            // The buffer is sized from File.length(), a byte count cast to int. One read call
            // fills it, and length trims it to the characters actually read, which can be fewer
            // than the bytes for multi-byte text.
            int lengFile = (int) contentFile.length();
            Reader reader = new FileReader(fileName);
            char buffer[] = new char[lengFile];
            int length = reader.read(buffer);
            char realBuffer[] = new char[length];
            System.arraycopy(buffer, 0, realBuffer, 0, length);
            contentDeCrypted = new String(realBuffer);
            reader.close();
        }
        // Splitting on "\n" alone leaves a trailing "\r" on lines from CRLF files; the getters
        // trim it away before matching.
        properties = contentDeCrypted.split("\n");
    }

    /**
     * Same flow as loadProperties(String), but the mode file sits beside the data file as
     * <name>.ept, e.g. config/config.txt.ept for config/config.txt.
     */
    public void loadPropertiesEpt(String filePath) throws IOException, Exception {
        String contentEnCrypted = null;
        String contentDeCrypted;
        PropertiesUtils pro = new PropertiesUtils();
        File f = new File(filePath);
        // getParentFile() is null for a bare name such as "a.txt", and File(null, child) then
        // resolves the .ept name against the working directory.
        File encryptModeFile = new File(f.getParentFile(), f.getName() + ".ept");
        boolean isEnCryptFile = true;
        if (encryptModeFile.exists()) {
            FileReader encryptedModeReader = new FileReader(encryptModeFile);
            pro.loadProperties(encryptedModeReader, false);
            isEnCryptFile = Boolean.valueOf(pro.getProperty("IsEnCrypted", "true"));
            encryptedModeReader.close();
            pro.clearProperties();
        }
        if (isEnCryptFile) {
            File aesKeyFile = new File(Config.getConfigDir() + File.separator + "aeskey.sec");
            FileReader aesKeyReader = new FileReader(aesKeyFile);
            pro.loadProperties(aesKeyReader, false);
            String aesKey = pro.getProperty("key");
            aesKeyReader.close();
            pro.clearProperties();
            SecretKey securKey = ConverterUtil.createSecretKey(aesKey);
            contentEnCrypted = DecryptInputUtils.decrypt(filePath);
            contentDeCrypted = ConverterUtil.aesDecrypt(securKey, contentEnCrypted);
        } else {
            File contentFile = new File(filePath);
            int lengFile = (int) contentFile.length();
            Reader reader = new FileReader(filePath);
            char buffer[] = new char[lengFile];
            int length = reader.read(buffer);
            char realBuffer[] = new char[length];
            System.arraycopy(buffer, 0, realBuffer, 0, length);
            contentDeCrypted = new String(realBuffer);
            reader.close();
        }
        properties = contentDeCrypted.split("\n");
    }

    /**
     * Same flow as loadProperties(String), with the mode file given as an explicit path in
     * fileEncrypt.
     */
    public void loadProperties(String fileName, String fileEncrypt) throws IOException, Exception {
        String contentEnCrypted = null;
        String contentDeCrypted;
        PropertiesUtils pro = new PropertiesUtils();
        File encryptModeFile = new File(fileEncrypt);
        boolean isEnCryptFile = true;
        if (encryptModeFile.exists()) {
            FileReader encryptedModeReader = new FileReader(encryptModeFile);
            pro.loadProperties(encryptedModeReader, false);
            isEnCryptFile = Boolean.valueOf(pro.getProperty("IsEnCrypted", "true"));
            encryptedModeReader.close();
            pro.clearProperties();
        }
        if (isEnCryptFile) {
            File aesKeyFile = new File(Config.getConfigDir() + File.separator + "aeskey.sec");
            FileReader aesKeyReader = new FileReader(aesKeyFile);
            pro.loadProperties(aesKeyReader, false);
            String aesKey = pro.getProperty("key");
            aesKeyReader.close();
            pro.clearProperties();
            SecretKey securKey = ConverterUtil.createSecretKey(aesKey);
            contentEnCrypted = DecryptInputUtils.decrypt(fileName);
            contentDeCrypted = ConverterUtil.aesDecrypt(securKey, contentEnCrypted);
        } else {
            File contentFile = new File(fileName);
            int lengFile = (int) contentFile.length();
            Reader reader = new FileReader(fileName);
            char buffer[] = new char[lengFile];
            int length = reader.read(buffer);
            char realBuffer[] = new char[length];
            System.arraycopy(buffer, 0, realBuffer, 0, length);
            contentDeCrypted = new String(realBuffer);
            reader.close();
        }
        properties = contentDeCrypted.split("\n");
    }

    /**
     * No mode-file lookup here: the caller's flag chooses between decryption and plain reading.
     */
    public void loadProperties(String fileName, boolean isEnCryptFile) throws IOException, Exception {
        String contentEnCrypted = null;
        String contentDeCrypted;
        if (isEnCryptFile) {
            PropertiesUtils pro = new PropertiesUtils();
            File aesKeyFile = new File(Config.getConfigDir() + File.separator + "aeskey.sec");
            FileReader aesKeyReader = new FileReader(aesKeyFile);
            pro.loadProperties(aesKeyReader, false);
            String aesKey = pro.getProperty("key");
            aesKeyReader.close();
            pro.clearProperties();
            SecretKey securKey = ConverterUtil.createSecretKey(aesKey);
            contentEnCrypted = DecryptInputUtils.decrypt(fileName);
            contentDeCrypted = ConverterUtil.aesDecrypt(securKey, contentEnCrypted);
        } else {
            File contentFile = new File(fileName);
            int lengFile = (int) contentFile.length();
            Reader reader = new FileReader(fileName);
            char buffer[] = new char[lengFile];
            int length = reader.read(buffer);
            // Only this overload checks the read result: an empty file returns early and leaves
            // any previously loaded properties in place.
            if (length <= 0) {
                reader.close();
                return;
            }
            char realBuffer[] = new char[length];
            System.arraycopy(buffer, 0, realBuffer, 0, length);
            contentDeCrypted = new String(realBuffer);
            reader.close();
        }
        properties = contentDeCrypted.split("\n");
    }

    /**
     * The text comes from the reader, and the mode file is ../etc/encrypt.conf, resolved against
     * the working directory rather than Config.getConfigDir(); the key file still comes from the
     * config directory. The reader is not closed here, so closing it stays with the caller.
     */
    public void loadProperties(Reader reader) throws IOException, Exception {
        char[] buffer = new char[MAX_LENGTH];
        // Math.max maps the end-of-stream -1 to 0, so an empty reader yields an empty string. Text
        // beyond what this single read returns, at most MAX_LENGTH characters, is not loaded.
        int length = Math.max(reader.read(buffer), 0);
        char[] realBuffer = new char[length];
        System.arraycopy(buffer, 0, realBuffer, 0, length);
        String contentEnCrypted = new String(realBuffer);
        String contentDeCrypted;
        PropertiesUtils pro = new PropertiesUtils();
        File encryptModeFile = new File("../etc/encrypt.conf");
        boolean isEnCryptFile = true;
        if (encryptModeFile.exists()) {
            FileReader encryptedModeReader = new FileReader("../etc/encrypt.conf");
            pro.loadProperties(encryptedModeReader, false);
            isEnCryptFile = Boolean.valueOf(pro.getProperty("IsEnCrypted", "true"));
            encryptedModeReader.close();
            pro.clearProperties();
        }
        if (isEnCryptFile) {
            File aesKeyFile = new File(Config.getConfigDir() + File.separator + "aeskey.sec");
            FileReader aesKeyReader = new FileReader(aesKeyFile);
            pro.loadProperties(aesKeyReader, false);
            String aesKey = pro.getProperty("key");
            aesKeyReader.close();
            pro.clearProperties();
            SecretKey securKey = ConverterUtil.createSecretKey(aesKey);
            // The text read from the reader goes straight to aesDecrypt, without the
            // DecryptInputUtils step that the file-path overloads use.
            contentDeCrypted = ConverterUtil.aesDecrypt(securKey, contentEnCrypted);
        } else {
            contentDeCrypted = contentEnCrypted;
        }
        properties = contentDeCrypted.split("\n");
    }

    /**
     * Same as the Reader form, except the stream is wrapped in an InputStreamReader with the
     * platform default charset; the stream is left open.
     */
    public void loadProperties(InputStream inputStream) throws IOException, Exception {
        char[] buffer = new char[MAX_LENGTH];
        Reader reader = new InputStreamReader(inputStream);
        int length = Math.max(reader.read(buffer), 0);
        char[] realBuffer = new char[length];
        System.arraycopy(buffer, 0, realBuffer, 0, length);
        String contentEnCrypted = new String(realBuffer);
        String contentDeCrypted;
        PropertiesUtils pro = new PropertiesUtils();
        File encryptModeFile = new File("../etc/encrypt.conf");
        boolean isEnCryptFile = true;
        if (encryptModeFile.exists()) {
            FileReader encryptedModeReader = new FileReader("../etc/encrypt.conf");
            pro.loadProperties(encryptedModeReader, false);
            isEnCryptFile = Boolean.valueOf(pro.getProperty("IsEnCrypted", "true"));
            encryptedModeReader.close();
            pro.clearProperties();
        }
        if (isEnCryptFile) {
            File aesKeyFile = new File(Config.getConfigDir() + File.separator + "aeskey.sec");
            FileReader aesKeyReader = new FileReader(aesKeyFile);
            pro.loadProperties(aesKeyReader, false);
            String aesKey = pro.getProperty("key");
            aesKeyReader.close();
            pro.clearProperties();
            SecretKey securKey = ConverterUtil.createSecretKey(aesKey);
            contentDeCrypted = ConverterUtil.aesDecrypt(securKey, contentEnCrypted);
        } else {
            contentDeCrypted = contentEnCrypted;
        }
        properties = contentDeCrypted.split("\n");
    }

    /**
     * Reader form with the mode chosen by the caller; the helper loads in this class call it with
     * false, since a FileReader is a Reader, to read encrypt.conf and aeskey.sec as plain text.
     */
    public void loadProperties(Reader reader, boolean isEnCryptFile) throws IOException, Exception {
        char[] buffer = new char[MAX_LENGTH];
        int length = Math.max(reader.read(buffer), 0);
        char[] realBuffer = new char[length];
        System.arraycopy(buffer, 0, realBuffer, 0, length);
        String contentEnCrypted = new String(realBuffer);
        String contentDeCrypted;
        if (isEnCryptFile) {
            PropertiesUtils pro = new PropertiesUtils();
            File aesKeyFile = new File(Config.getConfigDir() + File.separator + "aeskey.sec");
            FileReader aesKeyReader = new FileReader(aesKeyFile);
            pro.loadProperties(aesKeyReader, false);
            String aesKey = pro.getProperty("key");
            aesKeyReader.close();
            pro.clearProperties();
            SecretKey securKey = ConverterUtil.createSecretKey(aesKey);
            contentDeCrypted = ConverterUtil.aesDecrypt(securKey, contentEnCrypted);
        } else {
            contentDeCrypted = contentEnCrypted;
        }
        properties = contentDeCrypted.split("\n");
    }

    /**
     * InputStream form with a caller-chosen mode; the stream is wrapped in a default-charset
     * reader and is not closed.
     */
    public void loadProperties(InputStream inputStream, boolean isEnCryptFile) throws IOException, Exception {
        char[] buffer = new char[MAX_LENGTH];
        Reader reader = new InputStreamReader(inputStream);
        int length = Math.max(reader.read(buffer), 0);
        char[] realBuffer = new char[length];
        System.arraycopy(buffer, 0, realBuffer, 0, length);
        String contentEnCrypted = new String(realBuffer);
        String contentDeCrypted;
        if (isEnCryptFile) {
            PropertiesUtils pro = new PropertiesUtils();
            File aesKeyFile = new File(Config.getConfigDir() + File.separator + "aeskey.sec");
            FileReader aesKeyReader = new FileReader(aesKeyFile);
            pro.loadProperties(aesKeyReader, false);
            String aesKey = pro.getProperty("key");
            aesKeyReader.close();
            pro.clearProperties();
            SecretKey securKey = ConverterUtil.createSecretKey(aesKey);
            contentDeCrypted = ConverterUtil.aesDecrypt(securKey, contentEnCrypted);
        } else {
            contentDeCrypted = contentEnCrypted;
        }
        properties = contentDeCrypted.split("\n");
    }

    /**
     * Static lookup over any array of lines. propertyName is joined into a regular expression
     * anchored at the line start; e.g. "port = 8080" with name "port" matches, splitting on
     * "port\s+=" gives ["", " 8080"], and element 1 trimmed is "8080".
     */
    public static String getProperty(String[] properties, String propertyName, String defaultValue) {
        String propertyValue = null;
        // Matches "name=value" or "name =value"; the last matching line wins
        for (int i = 0; i < properties.length; i++) {
            String line = properties[i];
            if (null != line) {
                line = line.trim();
                // The trailing .+ requires at least one character after '=', so a trimmed line
                // "port=" does not match and the default applies.
                if (line.matches(propertyName + "((\\s+=)|(=)).+")) {
                    // The prefix matches at the very start of the line, so split's first element
                    // is empty and element 1 holds the value.
                    propertyValue = line.split(propertyName + "((\\s+=)|(=))")[1].trim();
                }
            }
        }
        // The default applies only when no line matched.
        if (propertyValue == null) {
            propertyValue = defaultValue;
        }
        return propertyValue;
    }

    /**
     * Same scan as the three-argument form, but it returns null when nothing matches.
     */
    public static String getProperty(String[] properties, String propertyName) {
        String propertyValue = null;
        for (int i = 0; i < properties.length; i++) {
            String line = properties[i];
            if (null != line) {
                line = line.trim();
                if (line.matches(propertyName + "((\\s+=)|(=)).+")) {
                    propertyValue = line.split(propertyName + "((\\s+=)|(=))")[1].trim();
                }
            }
        }
        return propertyValue;
    }

    /**
     * Instance lookup over the loaded lines; before any load, or after clearProperties, it returns
     * defaultValue without scanning.
     */
    public String getProperty(String propertyName, String defaultValue) {
        String propertyValue = null;

        if (properties == null) {
            propertyValue = defaultValue;
        } else {
            for (int i = 0; i < properties.length; i++) {
                String line = properties[i];
                if (null != line) {
                    line = line.trim();
                    if (line.matches(propertyName + "((\\s+=)|(=)).+")) {
                        propertyValue = line.split(propertyName + "((\\s+=)|(=))")[1].trim();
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
     * Case-insensitive lookup: the line and the name are both upper-cased before matching, so the
     * returned value is upper-cased too, e.g. "Mode = fast" with name "mode" gives "FAST".
     */
    public String getPropertyUppered(String propertyName, String defaultValue) {
        String propertyValue = null;

        if (properties == null) {
            propertyValue = defaultValue;
        } else {
            for (int i = 0; i < properties.length; i++) {
                String line = properties[i];
                if (null != line) {
                    line = line.toUpperCase();
                    line = line.trim();
                    if (line.matches(propertyName.toUpperCase() + "((\\s+=)|(=)).+")) {
                        propertyValue = line.split(propertyName.toUpperCase() + "((\\s+=)|(=))")[1].trim();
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
     * Returns null when no line matches; unlike the two-argument form it does not check properties
     * for null, so a load or setProperties must come first.
     */
    public String getProperty(String propertyName) {
        String propertyValue = null;

        for (int i = 0; i < properties.length; i++) {
            String line = properties[i];
            if (null != line) {
                line = line.trim();
                if (line.matches(propertyName + "((\\s+=)|(=)).+")) {
                    propertyValue = line.split(propertyName + "((\\s+=)|(=))")[1].trim();
                }
            }
        }
        return propertyValue;
    }

    /**
     * Upper-casing variant of getProperty(String): it returns the upper-cased value or null, and
     * it also needs properties to be set.
     */
    public String getPropertyUppered(String propertyName) {
        String propertyValue = null;

        for (int i = 0; i < properties.length; i++) {
            String line = properties[i];
            if (null != line) {
                line = line.toUpperCase();
                line = line.trim();
                if (line.matches(propertyName.toUpperCase() + "((\\s+=)|(=)).+")) {
                    propertyValue = line.split(propertyName.toUpperCase() + "((\\s+=)|(=))")[1].trim();
                }
            }
        }
        return propertyValue;
    }

    /**
     * Drops the loaded lines; the load methods call it on their helper instance after reading each
     * mode or key file.
     */
    public void clearProperties() {
        properties = null;
    }

    public static int getMAX_LENGTH() {
        return MAX_LENGTH;
    }

    /**
     * Changes the limit for every instance, since the field is static; only the Reader and
     * InputStream loads use it.
     */
    public static void setMAX_LENGTH(int MAX_LENGTH) {
        PropertiesUtils.MAX_LENGTH = MAX_LENGTH;
    }

    public String[] getProperties() {
        return properties;
    }

    /**
     * Stores the array as given and the getters scan it directly, so later changes to the caller's
     * array show up in lookups.
     */
    public void setProperties(String[] properties) {
        this.properties = properties;
    }
}
