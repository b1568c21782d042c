package torvador.xbob.pose;

/**
 * HUD crosshair 이미지에 적용되는 2D 스크린 스페이스 pose 델타입니다. 픽셀 및 degree/multiplier 단위를 사용합니다.
 *
 * <p>이 클래스는 의도적으로 불변이 아닌 mutable 데이터입니다.
 */
public class CrosshairPose {
    /** 화면 스페이스 X offset 픽셀(양수 = 오른쪽). */
    public float offsetXPixels;
    /** screen-space Y offset 픽셀(양수 = 위). */
    public float offsetYPixels;
    /** 회전각(degrees). */
    public float rotationDegrees;
    /** 축별 스케일 배율(1.0 = unchanged). */
    public float scaleX = 1.0f;
    /**
     * Scale defaults to 1 so a pose made with the no-arg constructor leaves size unchanged.
     */
    public float scaleY = 1.0f;

    public CrosshairPose() {}

    public CrosshairPose(float ox, float oy, float rot, float sx, float sy) {
        this.offsetXPixels = ox;
        this.offsetYPixels = oy;
        this.rotationDegrees = rot;
        this.scaleX = sx;
        this.scaleY = sy;
    }

    /** 아무 변화도 주지 않는 identity pose를 만듭니다. */
    public static CrosshairPose identity() {
        // Offsets and rotation are 0 and scales are 1, the neutral values for add and
        // multiplyScale.
        return new CrosshairPose(0, 0, 0, 1, 1);
    }

    public CrosshairPose copy() {
        // Returns a new object, so changing the copy does not change this pose.
        return new CrosshairPose(offsetXPixels, offsetYPixels, rotationDegrees, scaleX, scaleY);
    }

    public boolean isFinite() {
        return Float.isFinite(offsetXPixels) && Float.isFinite(offsetYPixels)
                && Float.isFinite(rotationDegrees)
                && Float.isFinite(scaleX) && Float.isFinite(scaleY);
    }

    /** offset과 rotation을 합산합니다. scale은 바꾸지 않습니다. */
    public void add(CrosshairPose other) {
        // Offsets and rotation combine additively, while scale combines through multiplyScale.
        this.offsetXPixels += other.offsetXPixels;
        this.offsetYPixels += other.offsetYPixels;
        this.rotationDegrees += other.rotationDegrees;
    }

    /** 여러 scale 기여분을 곱셈 누적합니다. */
    public void multiplyScale(CrosshairPose other) {
        // Example: scales 1.2 and 0.5 give 0.6.
        this.scaleX *= other.scaleX;
        this.scaleY *= other.scaleY;
    }

    /** 선형 보간 {@code this = this + (target - this) * weight}; weight는 [0..1]로 클램프됩니다. */
    public void blend(CrosshairPose target, float weight) {
        // Weight is clamped, so the result always stays between this pose and target; a NaN weight
        // is not caught by the clamp.
        float w = Math.max(0, Math.min(1, weight));
        offsetXPixels += (target.offsetXPixels - offsetXPixels) * w;
        offsetYPixels += (target.offsetYPixels - offsetYPixels) * w;
        rotationDegrees += (target.rotationDegrees - rotationDegrees) * w;
        // Scale is blended linearly too, not geometrically.
        scaleX += (target.scaleX - scaleX) * w;
        scaleY += (target.scaleY - scaleY) * w;
    }

    @Override
    public String toString() {
        return String.format("Pose[ox=%.2f oy=%.2f rot=%.1f sx=%.3f sy=%.3f]",
                offsetXPixels, offsetYPixels, rotationDegrees, scaleX, scaleY);
    }
}
