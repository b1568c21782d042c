package torvador.xbob.render;

import torvador.xbob.animation.PoseAccumulator;
import torvador.xbob.game.api.Config;
import torvador.xbob.game.api.math.MatrixStack;
import torvador.xbob.pose.CrosshairPose;
import torvador.xbob.pose.PoseStackApplier;

/**
 * Applies the accumulated crosshair poses to the matrix stack.
 */
public class CrosshairRenderPipeline
{
    /**
     * Center pose goes on the stack before the anchored pose, so the anchored transform is applied
     * inside the scaled, offset center transform.
     */
    public static void apply(MatrixStack mat, PoseAccumulator accumulator, int screenWidth, int screenHeight)
    {
        float globalScale = (float) Config.number("crosshair_scale");
        // The configured scale is held within 0.5 to 1.5, so 3.0 becomes 1.5 and 0.2 becomes 0.5.
        globalScale = Math.max(0.5f, Math.min(1.5f, globalScale));

        CrosshairPose centerPose = accumulator.buildCenterPose();
        centerPose.scaleX *= globalScale;
        centerPose.scaleY *= globalScale;
        PoseStackApplier.apply(mat, centerPose, screenWidth, screenHeight);

        PoseAccumulator.AnchoredPose anchoredPose = accumulator.buildAnchoredPose();
        // A null anchored pose means only the center pose is applied.
        if (anchoredPose != null)
        {
            float centerX = screenWidth * 0.5f;
            float centerY = screenHeight * 0.5f;
            // The pivot is in the coordinates the center pose has already moved, so its offset is
            // not added again. Screen Y grows downward, so the anchored pivot distance is added.
            float pivotX = centerX + anchoredPose.offsetX();
            float pivotY = centerY + anchoredPose.pivotDistanceY() - anchoredPose.offsetY();
            // Keep the pivot within 80 pixels of the screen center
            pivotX = clamp(pivotX, centerX - 80f, centerX + 80f);
            pivotY = clamp(pivotY, centerY - 80f, centerY + 80f);
            PoseStackApplier.applyAnchored(mat, pivotX, pivotY, anchoredPose.rotation(), anchoredPose.scaleX(), anchoredPose.scaleY());
        }
    }

    private static float clamp(float v, float min, float max)
    {
        return Math.max(min, Math.min(max, v));
    }
}
