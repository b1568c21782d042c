/*
 * Runs the real hit, jump/landing and mining sources and the walk-bob base pose through an
 * AnimationEngine, reading the accumulated pose each frame. The peak helpers build a fresh test
 * instance per measurement, queue one event and scan 30 frames of 1/60 s for the extreme scale, so
 * strengths are compared by their peaks. Mining and reset tests share the instance's engine. The
 * base-pose test sets Minecraft's player field directly.
 */
package torvador.xbob.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import torvador.xbob.animation.base.BasePoseExtractor;
import torvador.xbob.animation.hit.HitAnimationSource;
import torvador.xbob.animation.jumplanding.JumpLandingAnimationSource;
import torvador.xbob.animation.mining.MiningAnimationSource;
import torvador.xbob.frame.CrosshairFrameContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The rules of the hit, jump/landing and mining sources and of the walk-bob base pose, run through the engine. */
class AnimationSourcesTest {

    private final AnimationEngine engine = new AnimationEngine();
    private long frameId;

    /**
     * Returning this lets a new instance be built and given a source in one expression.
     */
    private AnimationSourcesTest with(AnimationSource source) {
        engine.addSource(source);
        return this;
    }

    private PoseAccumulator frame() {
        // The pre-increment starts ids at 1 and never repeats one; a repeated id would not rerun
        // the sources.
        return engine.updateFrame(new CrosshairFrameContext(++frameId, 1.0 / 60.0, 0.0f, System.nanoTime()));
    }

    /**
     * The comparison is exact: offsets and rotation exactly 0, scales exactly 1 and an empty
     * anchored bucket, not merely close.
     */
    private static boolean centerAtIdentity(PoseAccumulator pose) {
        return pose.getCenterOffsetX() == 0.0f && pose.getCenterOffsetY() == 0.0f && pose.getCenterRotation() == 0.0f
                && pose.getCenterScaleX() == 1.0f && pose.getCenterScaleY() == 1.0f && !pose.hasAnchored();
    }

    private static float peakHitScale(float damage) {
        AnimationSourcesTest run = new AnimationSourcesTest().with(new HitAnimationSource());
        run.engine.getEventQueue().enqueueEntityHit(damage);
        float peak = 1.0f;
        // Thirty frames is half a second. The peak starts at 1.0, so a kick that never grows the
        // scale reports 1.0.
        for (int i = 0; i < 30; i++) {
            peak = Math.max(peak, run.frame().getCenterScaleX());
        }
        return peak;
    }

    private static float deepestLanding(float strength) {
        AnimationSourcesTest run = new AnimationSourcesTest().with(new JumpLandingAnimationSource());
        run.engine.getEventQueue().enqueueLanding(strength);
        float deepest = 1.0f;
        for (int i = 0; i < 30; i++) {
            PoseAccumulator pose = run.frame();
            // Each frame must carry the landing in the anchored pose at the source's pivot
            // distance, leaving the centre y scale at 1. The smallest anchored y scale is the
            // depth.
            PoseAccumulator.AnchoredPose anchored = pose.buildAnchoredPose();
            assertNotNull(anchored, "landing goes to the anchored bucket");
            assertEquals(JumpLandingAnimationSource.PIVOT_DISTANCE_Y, anchored.pivotDistanceY());
            assertEquals(1.0f, pose.getCenterScaleY());
            deepest = Math.min(deepest, anchored.scaleY());
        }
        return deepest;
    }

    @Test
    void hitKickGrowsWithDamageUpToTheCapAndABlockedHitStillPlays() {
        float blocked = peakHitScale(0.0f);
        assertTrue(blocked > 1.01f, "a 0-damage hit plays the weakest kick");
        assertTrue(blocked < peakHitScale(2.0f));
        assertTrue(peakHitScale(2.0f) < peakHitScale(8.0f));
        // Damage past DAMAGE_CAP, such as 40, must peak exactly as the cap does.
        assertEquals(peakHitScale(HitAnimationSource.DAMAGE_CAP), peakHitScale(40.0f), 1.0e-6f);
    }

    @Test
    void landingSquashIsDeeperAtFullStrengthAndAnchoredAtTheBottom() {
        float soft = deepestLanding(0.65f);
        assertTrue(soft < 0.97f);
        assertTrue(deepestLanding(1.0f) < soft);
    }

    @Test
    void miningMovesOnlyWhileMiningAndSettlesAfter() {
        MiningAnimationSource mining = new MiningAnimationSource();
        with(mining);
        for (int i = 0; i < 10; i++) {
            assertTrue(centerAtIdentity(frame()), "a source that never saw mining is identity");
        }
        float minRotation = 0.0f;
        float maxRotation = 0.0f;
        for (int i = 0; i < 40; i++) {
            // Mining state is set before every frame, as a per-frame poll would set it.
            engine.getEventQueue().setMiningState(true, true, true, true);
            float rotation = frame().getCenterRotation();
            minRotation = Math.min(minRotation, rotation);
            maxRotation = Math.max(maxRotation, rotation);
        }
        assertTrue(minRotation < -1.0f && maxRotation > 1.0f, "rocks both ways while mining");
        PoseAccumulator pose = null;
        // Sixty frames (one second) without mining state must return the centre to identity and
        // leave the source inactive.
        for (int i = 0; i < 60; i++) {
            pose = frame();
        }
        assertTrue(centerAtIdentity(pose));
        assertFalse(mining.isActive());
    }

    @Test
    void resetBringsEachSourceBackToIdentity() {
        List<AnimationSource> sources = List.of(new HitAnimationSource(), new JumpLandingAnimationSource(), new MiningAnimationSource());
        sources.forEach(engine::addSource);
        engine.getEventQueue().enqueueEntityHit(5.0f);
        engine.getEventQueue().enqueueLanding(1.0f);
        // The hit, the landing and five mining frames make all three sources active before the
        // reset.
        for (int i = 0; i < 5; i++) {
            engine.getEventQueue().setMiningState(true, true, true, true);
            frame();
        }
        assertTrue(sources.stream().allMatch(AnimationSource::isActive));
        engine.resetAll(ResetReason.WORLD_LEAVE);
        assertTrue(sources.stream().noneMatch(AnimationSource::isActive));
        assertTrue(centerAtIdentity(frame()));
    }

    @Test
    void basePoseWithNoPlayerIsIdentityAfterFramesWithAWalkingPlayer() {
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(new Level(true));
        // Walk distance 0.3 to 0.45 and bob 0.08 to 0.1 between ticks. The pose must show a
        // non-zero x offset, a negative y offset and a non-zero rotation.
        mc.player.walkDistO = 0.3f;
        mc.player.walkDist = 0.45f;
        mc.player.oBob = 0.08f;
        mc.player.bob = 0.1f;
        engine.setBasePoseCallback(new BasePoseExtractor());
        PoseAccumulator walking = frame();
        assertTrue(walking.getCenterOffsetX() != 0.0f && walking.getCenterOffsetY() < 0.0f && walking.getCenterRotation() != 0.0f);
        // With the player gone, the very next frame must be identity, with nothing carried over
        // from the walking frame.
        mc.player = null;
        assertTrue(centerAtIdentity(frame()));
    }
}
