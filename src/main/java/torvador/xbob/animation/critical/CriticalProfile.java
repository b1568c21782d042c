/*
 * Timing limits and settle thresholds for the critical spin; scaleDeltaTarget turns minScale into
 * the signed scale change, so the default 0.79 gives -0.21.
 */
package torvador.xbob.animation.critical;

public record CriticalProfile(
        long spinDurationMs,
        long returnDurationMs,
        long maxSettlingMs,
        float minScale,
        float rotationSettleEpsilon,
        float rotationSettleVel,
        float scaleSettleEpsilon,
        float scaleSettleVel
) {
    public static final CriticalProfile DEFAULT = new CriticalProfile(
            200L,
            125L,
            70L,
            0.79f,
            0.15f,
            1.2f,
            0.002f,
            0.010f
    );

    public float scaleDeltaTarget() {
        return -(1.0f - minScale);
    }
}
