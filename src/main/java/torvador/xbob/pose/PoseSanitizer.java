package torvador.xbob.pose;

/**
 * 포즈 값을 HUD가 사용하기 전에 검증/클램프합니다.
 */
public class PoseSanitizer {

    /** 허용되는 최대 offset 크기(픽셀). */
    public static final float MAX_OFFSET_PIXELS = 200.0f;
    /** 허용되는 최대 회전각(1440도). */
    public static final float MAX_ROTATION_DEGREES = 1440.0f;
    /** 축당 허용 최소 & 최대 스케일 배율. */
    public static final float MIN_SCALE = 0.01f;
    public static final float MAX_SCALE = 20.0f;

    /**
     * {@code pose}가 null이거나, 필드가 유한하지 않거나, bound를 벗어나면 {@code fallback}을 반환하고,
     * 그렇지 않으면 {@code pose} 자체를 반환합니다.
     */
    public static CrosshairPose sanitize(CrosshairPose pose, CrosshairPose fallback) {
        if (pose == null) return fallback;
        if (!pose.isFinite()) return fallback;
        // A failing field rejects the whole pose rather than clamping that field.
        if (Math.abs(pose.offsetXPixels) > MAX_OFFSET_PIXELS) return fallback;
        if (Math.abs(pose.offsetYPixels) > MAX_OFFSET_PIXELS) return fallback;
        if (Math.abs(pose.rotationDegrees) > MAX_ROTATION_DEGREES) return fallback;
        // MIN_SCALE itself is rejected while MAX_SCALE is accepted, so zero or negative scales
        // never pass.
        if (pose.scaleX <= MIN_SCALE || pose.scaleX > MAX_SCALE) return fallback;
        if (pose.scaleY <= MIN_SCALE || pose.scaleY > MAX_SCALE) return fallback;
        // The same instance is returned, not a copy, so callers share it with the input.
        return pose;
    }

    /** offset 델타를 [-maxPixels, maxPixels]로 클램프합니다. 유한하지 않으면 0을 반환합니다. */
    public static float clampOffsetDelta(float delta, float maxPixels) {
        if (!Float.isFinite(delta)) return 0f;
        // The clamp assumes maxPixels is non-negative, otherwise the bounds are inverted.
        return Math.max(-maxPixels, Math.min(maxPixels, delta));
    }

    public static float clampRotationDelta(float delta, float maxDegrees) {
        if (!Float.isFinite(delta)) return 0f;
        return Math.max(-maxDegrees, Math.min(maxDegrees, delta));
    }

    /** 유한하지 않거나 0 이하인 배율은 1을 반환하고, 그 외에는 [min, max]로 클램프합니다. */
    public static float clampScaleMultiplier(float mult, float min, float max) {
        // A zero or negative multiplier becomes 1 rather than min, so it is treated as no change
        // instead of a flip or collapse.
        if (!Float.isFinite(mult) || mult <= 0) return 1f;
        return Math.max(min, Math.min(max, mult));
    }
}
