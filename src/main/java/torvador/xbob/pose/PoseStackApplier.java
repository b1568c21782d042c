package torvador.xbob.pose;

import torvador.xbob.game.api.math.MatrixStack;

/**
 * 합성된 CrosshairPose를 화면 중심에 pivot된 MatrixStack 변환으로 적용합니다.
 */
public class PoseStackApplier {

    /**
     * {@code pose}를 {@code mat}의 현재 transform stack에 적용합니다.
     * 화면 크기에서 구한 중심을 pivot으로 사용합니다. Y offset은 양수가 위쪽이 되도록 뒤집힙니다.
     */
    public static void apply(MatrixStack mat, CrosshairPose pose, int screenWidth, int screenHeight) {
        // The centre comes from the screen size in pixels, e.g. 1920x1080 gives (960, 540).
        float cx = screenWidth * 0.5f;
        float cy = screenHeight * 0.5f;
        mat.translate(cx, cy, 0.0);
        // Y is negated because positive offsetY means up, while screen Y grows downward.
        mat.translate(pose.offsetXPixels, -pose.offsetYPixels, 0.0);
        // The transforms are applied in the order translate, rotate, scale, translate back, so
        // rotation and scale pivot around the offset centre instead of the origin.
        mat.rotate(pose.rotationDegrees, 0.0f, 0.0f, 1.0f);
        mat.scale(pose.scaleX, pose.scaleY, 1.0f);
        // Moving back by the centre leaves HUD drawing coordinates unchanged except for the pose.
        mat.translate(-cx, -cy, 0.0);
    }

    /**
     * 주어진 pivot 지점을 중심으로 회전과 스케일을 적용합니다.
     */
    public static void applyAnchored(MatrixStack mat, float pivotX, float pivotY, float rotation, float scaleX, float scaleY) {
        mat.translate(pivotX, pivotY, 0.0);
        mat.rotate(rotation, 0.0f, 0.0f, 1.0f);
        mat.scale(scaleX, scaleY, 1.0f);
        mat.translate(-pivotX, -pivotY, 0.0);
    }
}
