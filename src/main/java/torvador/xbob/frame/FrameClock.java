package torvador.xbob.frame;

import torvador.xbob.debug.XBobDebugLog;

/**
 * Provides nanosecond-precision delta time for animation systems.
 * Call {@link #beginFrame(float)} at the start of each render frame;
 * read {@link #getDeltaSeconds()} at any point during the frame.
 *
 * <h3>Constructor-injected {@link NanoTimeSource}</h3>
 * <p>All monotonic time readings flow through an injected
 * {@link NanoTimeSource}. The no-arg constructor uses
 * {@link System#nanoTime()}; a custom source can supply deterministic
 * timestamps.</p>
 *
 * <h3>Guarantees</h3>
 * <ul>
 *   <li>NaN / Infinity time readings are clamped to dt=0 (hard-stop).</li>
 *   <li>Non-monotonic timestamps (clock backward) are clamped to dt=0.</li>
 *   <li>Large dt gaps (> 100ms) result in dt=0 — caller resets animation
 *       states. This prevents sprites from "jumping" after long pauses.</li>
 *   <li>First frame: dt=0 (no previous timestamp to measure from).</li>
 * </ul>
 */
public class FrameClock {

    /**
     * Maximum believable frame delta in seconds. Beyond this, the clock
     * treats the gap as a pause and resets dt to 0. 100ms corresponds
     * to a 10 FPS floor.
     */
    public static final double MAX_FRAME_DELTA_SECONDS = 0.100;

    private final NanoTimeSource timeSource;
    private long frameId;
    private long nowNanos;
    private double deltaSeconds;
    private float partialTick;
    private long previousNanos;
    private boolean firstFrame = true;

    /** Default constructor: reads from {@link System#nanoTime()}. */
    public FrameClock() {
        this(System::nanoTime);
    }

    /**
     * Constructor-injected monotonic time source.
     *
     * @param timeSource monotonic nanosecond time source (must be non-null)
     */
    public FrameClock(NanoTimeSource timeSource) {
        this.timeSource = timeSource;
        // Reading the source here makes a null timeSource fail at construction rather than on the
        // first frame.
        this.previousNanos = timeSource.nanoTime();
    }

    /**
     * Begin a new frame. Reads the current time source and computes
     * delta-time from the previous frame's timestamp.
     *
     * @param partialTick The partial tick from the render event
     * @return An immutable context snapshot for consumers
     */
    public CrosshairFrameContext beginFrame(float partialTick) {
        this.nowNanos = timeSource.nanoTime();
        this.partialTick = partialTick;

        // The first frame after construction or reset always has dt 0 and only re-anchors the
        // previous timestamp.
        if (firstFrame) {
            this.deltaSeconds = 0.0;
            this.previousNanos = nowNanos;
            this.firstFrame = false;
        } else {
            // Dividing by 1e9 converts nanoseconds to seconds, e.g. a 16,666,667 ns gap gives
            // about 0.0167 s.
            double rawDt = (nowNanos - previousNanos) / 1_000_000_000.0;

            // Checked first because a NaN would fail both comparisons below and fall through to
            // the accepted branch.
            if (!Double.isFinite(rawDt)) {
                this.deltaSeconds = 0.0;
                XBobDebugLog.safetyFallback("JY1_CLOCK_NAN",
                        "frameId", frameId + 1,
                        "rawDt", String.valueOf(rawDt));
            } else if (rawDt <= 0.0) {
                this.deltaSeconds = 0.0;
                XBobDebugLog.safetyFallback("JY1_CLOCK_NON_MONOTONIC",
                        "frameId", frameId + 1, "rawDt", String.valueOf(rawDt));
            } else if (rawDt > MAX_FRAME_DELTA_SECONDS) {
                this.deltaSeconds = 0.0;
                XBobDebugLog.lifecycle("JY1_CLOCK_GAP_DROPPED",
                        "frameId", frameId + 1, "rawDtMs", String.format("%.1f", rawDt * 1000),
                        "note", "Pause/gap detected — deltaSeconds=0, accumulators will be cleared");
            } else {
                this.deltaSeconds = rawDt;
            }

            // The timestamp advances even when dt was dropped, so the next frame measures from now
            // and does not see the same gap again.
            this.previousNanos = nowNanos;
        }

        // The counter is not reset by reset(), so frameId keeps increasing across resets and
        // isGapDropped treats the post-reset frame as a gap.
        frameId += 1;

        return new CrosshairFrameContext(frameId, deltaSeconds, partialTick, nowNanos);
    }

    /** End-of-frame hook; does nothing. */
    public void endFrame() {
    }

    /**
     * Reset the clock state so the next frame computes dt=0.
     */
    public void reset() {
        // Any time spent before the next beginFrame is discarded because the first-frame branch
        // overwrites this reading.
        this.previousNanos = timeSource.nanoTime();
        this.deltaSeconds = 0.0;
        this.firstFrame = true;
        XBobDebugLog.lifecycle("JY1_CLOCK_RESET",
                "frameId", frameId, "note", "Clock reset for world/player transition");
    }

    public long getFrameId() { return frameId; }
    public double getDeltaSeconds() { return deltaSeconds; }
    public float getPartialTick() { return partialTick; }
    public long getNowNanos() { return nowNanos; }
}
