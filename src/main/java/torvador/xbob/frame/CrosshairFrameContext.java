package torvador.xbob.frame;

/**
 * Immutable snapshot of frame timing data.
 * Passed into animation sources and the pose accumulator
 * so they can scale effects by real-world time elapsed.
 *
 * <p>This is a standalone value object with no generic-type dependencies
 * (pure JVM primitives only).</p>
 */
public record CrosshairFrameContext(
        /** Monotonically increasing frame counter (1 on the first frame). */
        long frameId,
        /** Seconds elapsed since the previous frame. 0 on the first frame. */
        double deltaSeconds,
        /** Interpolation partial tick from the render loop. */
        float partialTick,
        /**
         * Nanosecond timestamp when this frame was clocked — monotonic,
         * NOT wall-clock.
         */
        long timestampNanos
) {
    /**
     * Convenience: the frame was dropped to dt=0 after the first frame
     * (e.g. paused or > 100ms gap).
     * Animation sources should check this to reset lerp state without
     * animating.
     */
    public boolean isGapDropped() {
        // The first frame also has dt 0, so frameId above 1 is what separates a dropped gap from
        // the start.
        return deltaSeconds == 0.0 && frameId > 1;
    }

    /**
     * Convenience: animation progress can be meaningfully computed.
     * False on the first frame (deltaSeconds == 0).
     */
    public boolean hasDelta() {
        // Also false on any dropped gap, not just the first frame.
        return deltaSeconds > 0.0;
    }

    @Override
    public String toString() {
        // The timestamp is left out of the text form.
        return String.format("FrameCtx[id=%d dt=%.4f partial=%.3f]",
                frameId, deltaSeconds, partialTick);
    }
}
