package torvador.xbob.physics;

/**
 * 감쇠 스프링의 동역학을 정의하는 불변 조정 세트입니다.
 * 엔진에 의존하지 않으며 임의의 스칼라 채널에 적용할 수 있습니다.
 */
public record SpringProfile(float stiffness, float damping, float dragAtReferenceStep, float maxAbs, float maxVelocity) {

    public static final float DRAG_STANDARD = 0.965f;
    public static final float DRAG_FAST = 0.920f;
    public static final float DRAG_VERY_FAST = 0.860f;

    public SpringProfile(float stiffness, float damping) {
        this(stiffness, damping, DRAG_STANDARD, 0.2f, 6.5f);
    }

    public SpringProfile(float stiffness, float damping, float maxAbs, float maxVelocity) {
        this(stiffness, damping, DRAG_STANDARD, maxAbs, maxVelocity);
    }

    /**
     * Out-of-range values are corrected rather than rejected, so construction never fails.
     */
    public SpringProfile {
        if (stiffness < 0) stiffness = 0;
        if (damping < 0) damping = 0;
        if (dragAtReferenceStep < 0 || dragAtReferenceStep > 1) {
            // Drag is clamped to [0,1]; 1 means no drag and 0 stops velocity at the first step.
            dragAtReferenceStep = Math.max(0f, Math.min(1f, dragAtReferenceStep));
        }
        // Non-positive bounds become 1 so the channel's clamp ranges are never empty or inverted.
        if (maxAbs <= 0) maxAbs = 1.0f;
        if (maxVelocity <= 0) maxVelocity = 1.0f;
    }

    /** 감쇠 비율 ζ = c / (2 * sqrt(k)). <1 이면 미흡감쇠입니다. 강성이 0이면 무한대입니다. */
    public double dampingRatio() {
        if (stiffness <= 0) return Double.POSITIVE_INFINITY;
        // Example: stiffness 100 and damping 10 give 10 / (2 * 10) = 0.5, which is underdamped.
        return damping / (2.0 * Math.sqrt(stiffness));
    }

    /** 비감쇠 자연 주파수 Hz. */
    public double naturalFrequencyHz() {
        if (stiffness <= 0) return 0.0;
        return Math.sqrt(stiffness) / (2.0 * Math.PI);
    }
}
