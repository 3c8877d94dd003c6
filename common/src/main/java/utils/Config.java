package utils;

/**
 * Where the configuration files live.
 */
public class Config {

    /**
     * The folder that holds encrypt.conf and aeskey.sec: the system property "config.dir" when
     * set, else "config" relative to the working directory.
     */
    public static String getConfigDir() {
        return System.getProperty("config.dir", "config");
    }
}
