/*
 * Holds the pulse duration and peaks; the compact constructor replaces a non-positive duration, a
 * negative X peak or a positive Y valley with the DEFAULT values, keeping rotationPeak as given.
 */
package torvador.xbob.animation.blockpulse;

public record BlockBreakPulseProfile(
        int durationMs,
        float scaleXPeak,
        float scaleYValley,
        float rotationPeak
) {
    public static final BlockBreakPulseProfile DEFAULT = new BlockBreakPulseProfile(
            160,
            0.06f,
            -0.04f,
            5.0f
    );

    public BlockBreakPulseProfile {
        if (durationMs <= 0) {
            durationMs = 160;
        }
        if (scaleXPeak < 0.0f) {
            scaleXPeak = 0.06f;
        }
        if (scaleYValley > 0.0f) {
            scaleYValley = -0.04f;
        }
    }
}
