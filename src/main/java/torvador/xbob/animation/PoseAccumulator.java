package torvador.xbob.animation;

import torvador.xbob.pose.CrosshairPose;

/**
 * Accumulates {@link AnimationOutput} contributions from multiple {@link AnimationSource}s
 * and composes the final {@link CrosshairPose}.
 *
 * <p>One instance per {@link AnimationEngine}; reused across frames (no per-frame allocation
 * — fields are restored by {@link #reset()}).
 *
 * <p>Composition rules:
 * <ul>
 *   <li>Offsets and rotation: additive sum.</li>
 *   <li>Scale: multiplicative; each output contributes {@code 1 + (s - 1) · w}.</li>
 *   <li>Weight: clamped to [0, 1] and applied to ALL channels uniformly, so
 *       weight=0 → identity (no contribution).</li>
 *   <li>Outputs are routed to the center or anchored (BOTTOM_CENTER) bucket by
 *       {@link AnimationOutput#anchorMode}.</li>
 * </ul>
 */
public class PoseAccumulator {

    /**
     * Scales start at 1 and offsets at 0 so an empty frame gives the identity pose.
     */
    private float centerOffsetX;
    private float centerOffsetY;
    private float centerRotation;
    private float centerScaleX = 1.0f;
    private float centerScaleY = 1.0f;

    /** Anchored (BOTTOM_CENTER) bucket — composes separately. */
    private float anchoredOffsetX;
    private float anchoredOffsetY;
    private float anchoredRotation;
    private float anchoredScaleX = 1.0f;
    private float anchoredScaleY = 1.0f;
    /** Pivot lever arm. Last-wins if multiple anchored outputs. */
    private float anchoredPivotDistanceY;
    private boolean hasAnchored;

    /** Reset to identity. Called at the start of every frame by the engine. */
    public void reset() {
        centerOffsetX = 0.0f;
        centerOffsetY = 0.0f;
        centerRotation = 0.0f;
        centerScaleX = 1.0f;
        centerScaleY = 1.0f;
        anchoredOffsetX = 0.0f;
        anchoredOffsetY = 0.0f;
        anchoredRotation = 0.0f;
        anchoredScaleX = 1.0f;
        anchoredScaleY = 1.0f;
        anchoredPivotDistanceY = 0.0f;
        hasAnchored = false;
    }

    /**
     * @param output the source's per-frame contribution; skipped (no-op) if null or
     *               {@link AnimationOutput#valid} is false. Routed to the bucket
     *               selected by {@link AnimationOutput#anchorMode}.
     */
    public void accumulate(AnimationOutput output) {
        // A null output is ignored here.
        if (output == null || !output.valid) return;

        // Clamp weight to [0, 1] — otherwise weight > 1 or negative would extrapolate
        // the scale channel away from identity (e.g. weight=2 with sx=1.5 → 2.0).
        float w = Math.max(0.0f, Math.min(1.0f, output.weight));
        // Weights blend scale toward 1; e.g. sx = 1.5 with w = 0.5 contributes 1.25, and with w =
        // 0 it contributes 1.
        float offsetX = output.offsetX * w;
        float offsetY = output.offsetY * w;
        float rotation = output.rotationDegrees * w;
        float scaleXDelta = 1.0f + (output.scaleX - 1.0f) * w;
        float scaleYDelta = 1.0f + (output.scaleY - 1.0f) * w;

        if (output.anchorMode == AnchorMode.BOTTOM_CENTER) {
            // Anchored bucket; pivotDistanceY is last-wins.
            anchoredOffsetX += offsetX;
            anchoredOffsetY += offsetY;
            anchoredRotation += rotation;
            // Multiplying makes the order of sources irrelevant; e.g. scales 1.2 and 0.5 give 0.6
            // either way.
            anchoredScaleX *= scaleXDelta;
            anchoredScaleY *= scaleYDelta;
            // Overwritten, not summed, so only the last anchored output's lever arm counts.
            anchoredPivotDistanceY = output.pivotDistanceY;
            hasAnchored = true;
        } else {
            centerOffsetX += offsetX;
            centerOffsetY += offsetY;
            centerRotation += rotation;
            centerScaleX *= scaleXDelta;
            centerScaleY *= scaleYDelta;
        }
    }

    /** Accumulates each of the given outputs in turn. */
    public void accumulateAll(AnimationOutput... outputs) {
        for (AnimationOutput o : outputs) accumulate(o);
    }

    /** Builds the CENTER (default) pose. */
    public CrosshairPose buildCenterPose() {
        return new CrosshairPose(centerOffsetX, centerOffsetY, centerRotation,
            centerScaleX, centerScaleY);
    }

    /**
     * Returns the ANCHORED (BOTTOM_CENTER) bucket contents.
     * {@code null} if no anchored output was accumulated this frame.
     */
    public AnchoredPose buildAnchoredPose() {
        // The null return is what tells callers no anchored output arrived this frame; an anchored
        // output with identity values still gives a non-null pose.
        if (!hasAnchored) return null;
        return new AnchoredPose(
            anchoredOffsetX, anchoredOffsetY, anchoredRotation,
            anchoredScaleX, anchoredScaleY, anchoredPivotDistanceY);
    }

    /** Anchored bucket output (BOTTOM_CENTER sources only). */
    public record AnchoredPose(float offsetX, float offsetY, float rotation,
                               float scaleX, float scaleY, float pivotDistanceY) {}

    /** Center bucket accessors. */
    public float getCenterOffsetX() { return centerOffsetX; }
    public float getCenterOffsetY() { return centerOffsetY; }
    public float getCenterRotation() { return centerRotation; }
    public float getCenterScaleX() { return centerScaleX; }
    public float getCenterScaleY() { return centerScaleY; }
    public boolean hasAnchored() { return hasAnchored; }
}
