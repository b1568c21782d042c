/*
 * Holds the mod's settings in a Properties object backed by built-in defaults; load replaces the
 * whole object. check and number read a key, trim it and parse it as a boolean or a double.
 */
package torvador.xbob.game.api;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Platform-agnostic config: {@code config/xbob.properties}, read once at mod load.
 * A missing file, key or a value that doesn't parse gives the default.
 */
public class Config {

    private static final Path FILE = Paths.get("config", "xbob.properties");

    private static final Properties DEFAULTS = new Properties();
    static {
        DEFAULTS.setProperty("debug_log", "false");
        DEFAULTS.setProperty("debug_log_verbose", "false");
        DEFAULTS.setProperty("crosshair_scale", "1.0");
    }

    private static Properties values = new Properties(DEFAULTS);

    /** Reads the config file, if there is one. */
    public static void load() {
        Properties loaded = new Properties(DEFAULTS);
        if (Files.isRegularFile(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE)) {
                loaded.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                Logger.LOGGER.warn("Could not read {}; using defaults", FILE, e);
                loaded = new Properties(DEFAULTS);
            }
        }
        values = loaded;
    }

    public static boolean check(String key) {
        // Any value other than true, in any letter case, reads as false.
        return Boolean.parseBoolean(values.getProperty(key).trim());
    }

    public static double number(String key) {
        try {
            return Double.parseDouble(values.getProperty(key).trim());
        } catch (NumberFormatException e) {
            // An unparsable value such as large falls back to the default, so crosshair_scale
            // gives 1.0.
            return Double.parseDouble(DEFAULTS.getProperty(key));
        }
    }
}
