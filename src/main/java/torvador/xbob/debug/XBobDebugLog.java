package torvador.xbob.debug;

import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Structured file-based diagnostic logger.
 *
 * <p>Writes to {@code logs/xbob-debug.log}.
 * All messages carry the {@code XBOB_DIAG} marker for easy grep/filter.</p>
 *
 * <p>Format: {@code [HH:mm:ss.SSS] [LEVEL] [CATEGORY] event key=value ...}</p>
 *
 * <p>Rules:
 * <ul>
 *   <li>Check {@link #enabled} before logging — zero cost when disabled.</li>
 *   <li>Use {@link #init(boolean, boolean)} once at mod startup after config load.</li>
 *   <li>Use {@link #setEnabled(boolean)} to hot-toggle.</li>
 * </ul>
 */
public class XBobDebugLog {

    /**
     * Diagnostic logger — writes to the console and a rolling file
     * logs/xbob-debug.log for offline diagnosis.
     */
    public static final Logger LOG = LogManager.getLogger("XBob");

    /** Marker tag attached to all xBob diagnostic messages. */
    public static final Marker DIAG = MarkerManager.getMarker("XBOB_DIAG");

    private static boolean enabled = false;
    @SuppressWarnings("unused")
    private static boolean verbose = false;
    private static boolean configured = false;

    /** Throttle: last warn key, last warn timestamp (ms). */
    private static long lastWarnMs = 0;
    private static String lastWarnKey;

    /**
     * Initializes the debug logger with an independent RollingFileAppender.
     * Idempotent — safe to call multiple times.
     *
     * @param startEnabled initial enable state from Config
     * @param startVerbose initial verbose state from Config
     */
    public static void init(boolean startEnabled, boolean startVerbose) {
        enabled = startEnabled;
        verbose = startVerbose;
        // The enable flags are updated on every call, but the appender is only built once; the
        // flag is set before the try so a failed setup is never retried.
        if (configured) return;
        configured = true;

        try {
            // Passing false fetches the current logger context without the caller's class loader,
            // so the appender lands in the shared configuration.
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration config = ctx.getConfiguration();

            PatternLayout layout = PatternLayout.newBuilder()
                    .withPattern("[%d{HH:mm:ss.SSS}] [%level] %msg%n")
                    .build();

            // The file rolls over at 5 MB and keeps at most three numbered gzip archives, such as
            // xbob-debug-1.log.gz.
            RollingFileAppender appender = RollingFileAppender.newBuilder()
                    .setName("XBobFile")
                    .withFileName(Paths.get("logs", "xbob-debug.log").toString())
                    .withFilePattern("logs/xbob-debug-%i.log.gz")
                    .setLayout(layout)
                    .withPolicy(SizeBasedTriggeringPolicy.createPolicy("5 MB"))
                    .withStrategy(DefaultRolloverStrategy.newBuilder().withMax("3").build())
                    .build();
            // The appender must be started before it is attached, or it would receive events in a
            // stopped state.
            appender.start();

            config.addAppender(appender);

            // Additivity is false, so XBob events go only to this logger's appenders and are not
            // also passed to parent loggers.
            LoggerConfig loggerConfig = new LoggerConfig("XBob", Level.INFO, false);
            loggerConfig.addAppender(appender, Level.INFO, null);
            config.addLogger("XBob", loggerConfig);

            // Without this, existing loggers keep the old configuration and never see the new
            // appender.
            ctx.updateLoggers();
        } catch (Exception e) {
            // A failure only logs a warning; the flags set above stay in effect.
            LOG.warn("XBob debug log init failed: {}", e.toString());
        }
    }

    /** Hot-toggle enable/disable without restart. */
    public static void setEnabled(boolean e) { enabled = e; }

    /** Hot-toggle verbose logging. */
    public static void setVerbose(boolean v) { verbose = v; }

    public static boolean isEnabled() { return enabled; }

    /** Returns false if this key's last warn was < 2000ms ago (throttle check). */
    private static boolean throttleWarn(String key) {
        long now = System.currentTimeMillis();
        // Only the most recent key is remembered, so alternating keys are never throttled; e.g. A,
        // B, A within 2000 ms all log.
        if (key.equals(lastWarnKey) && (now - lastWarnMs) < 2000) return false;
        lastWarnKey = key;
        lastWarnMs = now;
        return true;
    }

    // ---- Lifecycle events ----

    public static void lifecycle(String event, Object... kv) {
        if (!enabled) return;
        LOG.info(DIAG, "[LIFECYCLE] event={} {}", event, fmtKv(kv));
    }

    public static void config(String event, Object... kv) {
        if (!enabled) return;
        LOG.info(DIAG, "[CONFIG] event={} {}", event, fmtKv(kv));
    }

    // ---- Attack / left-click diagnostics ----

    public static void attackEvent(String event, Object... kv) {
        if (!enabled) return;
        LOG.info(DIAG, "[ATTACK] event={} {}", event, fmtKv(kv));
    }

    /** Logic fallback warning (throttled to 2s per repeated reason key). */
    public static void safetyFallback(String reason, Object... kv) {
        if (!enabled) return;
        // Throttling is checked after the enabled flag, so throttle state is not touched while
        // logging is off.
        if (!throttleWarn(reason)) return;
        LOG.warn(DIAG, "[SAFETY] reason={} fallback=true {}", reason, fmtKv(kv));
    }

    // ---- AirSwing diagnostics ----

    public static void airSwing(String event, Object... kv) {
        if (!enabled) return;
        LOG.info(DIAG, "[AIR_SWING] event={} {}", event, fmtKv(kv));
    }

    // ---- Engine / frame diagnostics ----

    public static void engine(String event, Object... kv) {
        if (!enabled) return;
        LOG.info(DIAG, "[ENGINE] event={} {}", event, fmtKv(kv));
    }

    // ---- Render diagnostics ----

    public static void render(String event, Object... kv) {
        if (!enabled) return;
        LOG.info(DIAG, "[RENDER] event={} {}", event, fmtKv(kv));
    }

    private static String fmtKv(Object... kv) {
        if (kv == null || kv.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        // Arguments are read as key, value pairs; an odd count gives the last key the value "?",
        // e.g. ("a", 1, "b") yields "a=1 b=?".
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(' ');
            sb.append(kv[i]).append('=');
            Object v = (i + 1 < kv.length) ? kv[i + 1] : "?";
            // Floats and doubles are printed with three decimals, e.g. 0.016667 becomes 0.017.
            if (v instanceof Float) {
                sb.append(String.format("%.3f", (Float) v));
            } else if (v instanceof Double) {
                sb.append(String.format("%.3f", (Double) v));
            } else {
                sb.append(v);
            }
        }
        return sb.toString();
    }
}
