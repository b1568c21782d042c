/*
 * Tests FrameClock with a clock lambda over nowNanos, starting at 1 s. after advances time by
 * whole milliseconds and begins a frame with partial tick 0.5, so every expected delta is exact.
 */
package torvador.xbob.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrameClockTest {

    private long nowNanos = 1_000_000_000L;
    private final FrameClock clock = new FrameClock(() -> nowNanos);

    private CrosshairFrameContext after(long millis) {
        nowNanos += millis * 1_000_000L;
        return clock.beginFrame(0.5f);
    }

    @Test
    void deltaIsMeasuredBetweenFramesAndZeroOnTheFirst() {
        CrosshairFrameContext first = after(500);
        assertEquals(1L, first.frameId());
        // The first frame has no earlier timestamp, so its delta is 0 and it is flagged neither as
        // having a delta nor as a dropped gap.
        assertEquals(0.0, first.deltaSeconds());
        assertFalse(first.hasDelta() || first.isGapDropped());
        CrosshairFrameContext second = after(16);
        assertEquals(0.016, second.deltaSeconds(), 1.0e-9);
        assertEquals(0.5f, second.partialTick());
        assertEquals(nowNanos, second.timestampNanos());
    }

    @Test
    void gapsAndBackwardClocksDropTheDeltaAndTheNextFrameMeasuresFromThem() {
        after(0);
        // 101 ms between frames counts as a gap: delta 0 and flagged.
        CrosshairFrameContext gap = after(101);
        assertEquals(0.0, gap.deltaSeconds());
        assertTrue(gap.isGapDropped());
        assertEquals(0.0, after(-5).deltaSeconds());
        // The 10 ms delta is measured from the backward timestamp, so timestamps are still
        // recorded on frames whose delta was dropped.
        assertEquals(0.010, after(10).deltaSeconds(), 1.0e-9);
    }

    @Test
    void resetMakesTheNextFrameFirstWhileFrameIdsKeepCounting() {
        after(0);
        after(16);
        clock.reset();
        CrosshairFrameContext next = after(50);
        assertEquals(0.0, next.deltaSeconds());
        // Frame ids survive the reset, so the third frame is id 3.
        assertEquals(3L, next.frameId());
        assertEquals(0.020, after(20).deltaSeconds(), 1.0e-9);
    }
}
