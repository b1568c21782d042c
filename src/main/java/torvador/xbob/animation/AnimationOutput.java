package torvador.xbob.animation;

/**
 * Mutable output of a single {@link AnimationSource}'s sample.
 *
 * <ul>
 *   <li>{@link #reset()} restores defaults (identity pose, valid=true, weight=1).</li>
 *   <li>{@link PoseAccumulator#accumulate(AnimationOutput)} reads the fields and
 *       copies the values into the accumulator.</li>
 * </ul>
 *
 * <p>Identity semantics: an output that the source did not set explicitly is a no-op
 * (offsetX=0, scaleX=1, etc.). If {@link #valid} is {@code false},
 * {@link PoseAccumulator} skips this output.
 */
public final class AnimationOutput {

    // ── Pose components (additive/multiplicative per channel) ──
    public float offsetX;
    /**
     * Offsets and rotation default to 0, so a source that leaves them unset adds nothing.
     */
    public float offsetY;
    public float rotationDegrees;
    /**
     * Scale defaults to 1, the neutral value for multiplication in the accumulator.
     */
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    /**
     * Source-local blend weight. Applied uniformly to ALL channels in
     * {@link PoseAccumulator#accumulate(AnimationOutput)}:
     * <ul>
     *   <li>offsetX/Y, rotation: multiplied by {@link #weight}</li>
     *   <li>(scaleX, scaleY): {@code 1 + (s - 1) · weight} — linear interpolation
     *       toward identity.</li>
     * </ul>
     * {@code weight = 0} makes the output a no-op. {@code weight = 1} = full contribution.
     * Default 1.0. Clamped to [0, 1] in the accumulator.
     */
    public float weight = 1.0f;

    // ── Pivot mode ──
    /** Selects the {@link PoseAccumulator} bucket (center or anchored) for this output. */
    public AnchorMode anchorMode = AnchorMode.CENTER;
    /**
     * For {@link AnchorMode#BOTTOM_CENTER} outputs: the pivot lever arm stored in the
     * anchored bucket. Ignored for CENTER.
     */
    public float pivotDistanceY;

    // ── Lifecycle / safety ──
    /** If false, the accumulator SKIPS this output's contribution. */
    public boolean valid = true;

    // ── API ──

    public void reset() {
        // Must keep the same defaults as the field initializers, so identity() and reset() produce
        // equal outputs.
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.rotationDegrees = 0.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.weight = 1.0f;
        this.anchorMode = AnchorMode.CENTER;
        this.pivotDistanceY = 0.0f;
        this.valid = true;
    }

    /** Copy all fields from {@code other} into this instance. */
    public void copyFrom(AnimationOutput other) {
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.rotationDegrees = other.rotationDegrees;
        this.scaleX = other.scaleX;
        this.scaleY = other.scaleY;
        this.weight = other.weight;
        this.anchorMode = other.anchorMode;
        this.pivotDistanceY = other.pivotDistanceY;
        this.valid = other.valid;
    }

    /** Identity output — all channels at no-op values, weight=1, valid=true. */
    public static AnimationOutput identity() {
        // A new instance is returned on each call, so callers may change it freely.
        return new AnimationOutput();  // fields already default-initialized to identity
    }

    @Override
    public String toString() {
        return String.format("AO[ox=%.2f oy=%.2f rot=%.1f sx=%.3f sy=%.3f w=%.2f %s %s]",
            offsetX, offsetY, rotationDegrees, scaleX, scaleY, weight,
            anchorMode, valid ? "" : "INVALID");
    }
}
