package torvador.xbob.game.api;

import com.mojang.logging.LogUtils;

/**
 * Platform-agnostic SLF4J logger shim.
 */
public class Logger {

    /** Shared SLF4J logger instance. */
    public static final org.slf4j.Logger LOGGER = LogUtils.getLogger();

    /** Proxy the most common info-level call for convenience. */
    public static void info(String msg, Object... args) {
        // Uses SLF4J placeholders ({}), not printf-style formats.
        LOGGER.info(msg, args);
    }
}
