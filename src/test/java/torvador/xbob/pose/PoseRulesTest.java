/*
 * Checks the pose rules through direct calls on hand-built inputs: PoseSanitizer either replaces a
 * whole pose or clamps single deltas, CrosshairPose.blend clamps its weight, and PoseAccumulator
 * sums center outputs while composing BOTTOM_CENTER outputs into a separate anchored pose. The
 * accumulator tests reuse one instance across reset(), which also pins that reset clears both
 * buckets. The last test draws through CrosshairRenderPipeline onto a fresh PoseStack and tracks
 * where a single point lands.
 */
package torvador.xbob.pose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import torvador.xbob.animation.AnchorMode;
import torvador.xbob.animation.AnimationOutput;
import torvador.xbob.animation.PoseAccumulator;
import torvador.xbob.game.api.math.MatrixStack;
import torvador.xbob.render.CrosshairRenderPipeline;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** PoseSanitizer, CrosshairPose blending and PoseAccumulator composition. */
class PoseRulesTest {

    /**
     * The scale is written to both axes. Fields left unset keep AnimationOutput's defaults, and
     * the tests expect those defaults to count as valid center-bucket outputs.
     */
    private static AnimationOutput output(float offsetX, float rotation, float scale, float weight) {
        AnimationOutput output = new AnimationOutput();
        output.offsetX = offsetX;
        output.rotationDegrees = rotation;
        output.scaleX = scale;
        output.scaleY = scale;
        output.weight = weight;
        return output;
    }

    @Test
    void sanitizerRejectsWholePosesThatAreNotFiniteOrOutOfBounds() {
        CrosshairPose fallback = CrosshairPose.identity();
        assertSame(fallback, PoseSanitizer.sanitize(null, fallback));
        // Each bad value, set alone just past its bound, rejects the whole pose. The same fallback
        // instance comes back, not a copy.
        assertSame(fallback, PoseSanitizer.sanitize(new CrosshairPose(Float.NaN, 0, 0, 1, 1), fallback));
        assertSame(fallback, PoseSanitizer.sanitize(new CrosshairPose(0, -200.5f, 0, 1, 1), fallback));
        assertSame(fallback, PoseSanitizer.sanitize(new CrosshairPose(0, 0, 1441, 1, 1), fallback));
        assertSame(fallback, PoseSanitizer.sanitize(new CrosshairPose(0, 0, 0, PoseSanitizer.MIN_SCALE, 1), fallback));
        // The bounds are inclusive: offsets of ±200, 1440 as the third value and MAX_SCALE all
        // pass. MIN_SCALE, tested above, does not pass.
        CrosshairPose edge = new CrosshairPose(200, -200, 1440, PoseSanitizer.MAX_SCALE, 1);
        assertSame(edge, PoseSanitizer.sanitize(edge, fallback));
    }

    @Test
    void sanitizerClampsDeltasAndTurnsBadScalesIntoNoChange() {
        // NaN gives 0, and -30 with a limit of 10 is clamped to -10.
        assertEquals(0.0f, PoseSanitizer.clampOffsetDelta(Float.NaN, 10));
        assertEquals(-10.0f, PoseSanitizer.clampOffsetDelta(-30, 10));
        assertEquals(45.0f, PoseSanitizer.clampRotationDelta(90, 45));
        // Zero and infinity give 1, meaning no change, instead of a clamped bound. A finite 0.1
        // below the range is clamped up to 0.5.
        assertEquals(1.0f, PoseSanitizer.clampScaleMultiplier(0, 0.5f, 2));
        assertEquals(1.0f, PoseSanitizer.clampScaleMultiplier(Float.POSITIVE_INFINITY, 0.5f, 2));
        assertEquals(0.5f, PoseSanitizer.clampScaleMultiplier(0.1f, 0.5f, 2));
    }

    @Test
    void blendClampsItsWeight() {
        CrosshairPose pose = CrosshairPose.identity();
        // A weight of -1 counts as 0 and leaves the identity pose unchanged. A weight of 3 counts
        // as 1 and copies the target fully.
        pose.blend(new CrosshairPose(10, 0, 0, 2, 1), -1);
        assertEquals(0.0f, pose.offsetXPixels);
        pose.blend(new CrosshairPose(10, 0, 0, 2, 1), 3);
        assertEquals(10.0f, pose.offsetXPixels);
        assertEquals(2.0f, pose.scaleX);
    }

    @Test
    void accumulatorAddsOffsetsMultipliesScalesAndAppliesClampedWeights() {
        PoseAccumulator accumulator = new PoseAccumulator();
        AnimationOutput invalid = output(100, 100, 3, 1);
        invalid.valid = false;
        // Trace: offsets add as 2 + 3 = 5, rotations add as 5 + 5 = 10, and scales multiply as 1.2
        // × 0.5 = 0.6. The invalid output and the null are skipped.
        accumulator.accumulateAll(output(2, 5, 1.2f, 1), output(3, 5, 0.5f, 1), invalid, null);
        assertEquals(5.0f, accumulator.getCenterOffsetX());
        assertEquals(10.0f, accumulator.getCenterRotation());
        assertEquals(0.6f, accumulator.getCenterScaleX(), 1.0e-6f);
        accumulator.reset();
        // Weights clamp to 0.5, 1 and 0. Offset: 4×0.5 + 1×1 + 50×0 = 3. Scale moves from 1 toward
        // its value by the weight: 1.5 at half weight gives 1.25, then × 2 gives 2.5, and the
        // weight-0 output gives × 1.
        accumulator.accumulateAll(output(4, 0, 1.5f, 0.5f), output(1, 0, 2, 7), output(50, 50, 5, -1));
        assertEquals(3.0f, accumulator.getCenterOffsetX());
        assertEquals(2.5f, accumulator.getCenterScaleX(), 1.0e-6f);
        // Only center outputs were given, so there is no anchored pose.
        assertNull(accumulator.buildAnchoredPose());
    }

    @Test
    void anchoredOutputsComposeInTheirOwnBucketWithTheLastPivot() {
        PoseAccumulator accumulator = new PoseAccumulator();
        AnimationOutput first = output(1, 2, 0.5f, 1);
        first.anchorMode = AnchorMode.BOTTOM_CENTER;
        first.pivotDistanceY = 5;
        AnimationOutput second = output(1, 2, 0.5f, 1);
        second.anchorMode = AnchorMode.BOTTOM_CENTER;
        second.pivotDistanceY = 8;
        // The anchored offsets and rotations add up to 2 and 4, and the scales multiply to 0.25.
        // The pivot is the last one given (8), not the sum. The center scale stays 1.
        accumulator.accumulateAll(first, second);
        assertEquals(new PoseAccumulator.AnchoredPose(2, 0, 4, 0.25f, 0.25f, 8), accumulator.buildAnchoredPose());
        assertEquals(1.0f, accumulator.getCenterScaleX());
        accumulator.reset();
        assertNull(accumulator.buildAnchoredPose());
    }

    @Test
    void anchoredPoseTurnsAroundTheCrosshairBottomWhereverTheCenterPoseMovedIt() {
        PoseAccumulator accumulator = new PoseAccumulator();
        AnimationOutput sway = output(10, 0, 1, 1);
        sway.offsetY = 4;
        AnimationOutput squash = output(0, 0, 1, 1);
        squash.scaleY = 0.5f;
        squash.anchorMode = AnchorMode.BOTTOM_CENTER;
        squash.pivotDistanceY = 7.5f;
        accumulator.accumulateAll(sway, squash);
        PoseStack poseStack = new PoseStack();
        // A 200 × 100 screen puts the center at (100, 50). The pivot distance of 7.5 then puts the
        // crosshair bottom at y 57.5, which is the point the squash must leave fixed.
        CrosshairRenderPipeline.apply(new MatrixStack(poseStack), accumulator, 200, 100);
        // The crosshair's bottom (100, 57.5) stays where the sway alone puts it: 10 right, 4 up.
        Vector3f bottom = poseStack.last().pose().transformPosition(new Vector3f(100, 57.5f, 0));
        assertEquals(110.0f, bottom.x, 1.0e-4f);
        assertEquals(53.5f, bottom.y, 1.0e-4f);
    }
}
