/*
 * Forwards stack and transform calls to one game PoseStack so mod code can transform the crosshair
 * through its own type; each push must be matched by a pop.
 */
package torvador.xbob.game.api.math;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

/**
 * Platform-agnostic wrapper around the game's PoseStack.
 */
public class MatrixStack {

    private final PoseStack poseStack;

    public MatrixStack(PoseStack poseStack) {
        this.poseStack = poseStack;
    }

    public void push() {
        poseStack.pushPose();
    }

    public void pop() {
        poseStack.popPose();
    }

    public void translate(double x, double y, double z) {
        poseStack.translate(x, y, z);
    }

    /** Rotates by {@code degrees} around the axis (x, y, z). */
    public void rotate(float degrees, float x, float y, float z) {
        // Degrees become radians first: 90 about (0, 0, 1) is a rotation of π/2 about Z.
        poseStack.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(degrees), x, y, z));
    }

    public void scale(float x, float y, float z) {
        poseStack.scale(x, y, z);
    }
}
