/*
 * Drives AnimationEngine with stub sources whose output is fixed. One updateFrame per frame id
 * must hand queued events to the sources, update them once, and sum their valid, finite outputs
 * with the base pose into a PoseAccumulator. It also checks what resetAll clears, and that
 * ProfileValidator rejects null and non-finite profiles.
 */
package torvador.xbob.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvador.xbob.animation.airswing.AirSwingProfile;
import torvador.xbob.frame.CrosshairFrameContext;
import torvador.xbob.physics.SpringProfile;

import org.junit.jupiter.api.Test;

/** AnimationEngine's frame pipeline, and ProfileValidator (surefire runs with assertions on). */
class AnimationEngineTest {

    /** Plays back a fixed output and counts what the engine asks of it. */
    static final class FixedSource implements AnimationSource {
        /**
         * sample returns this object itself, so a test sets its fields beforehand to choose what
         * the source contributes.
         */
        final AnimationOutput output = new AnimationOutput();
        int updates;
        boolean sawAirSwing;
        ResetReason resetReason;

        @Override public String id() { return "fixed"; }
        /**
         * Keeps only the latest snapshot's air swing flag, so a later false proves the event was
         * not handed over a second time.
         */
        @Override public void handleActions(ActionSnapshot actions) { sawAirSwing = actions.airSwingTriggered; }
        @Override public void update(CrosshairFrameContext frame) { updates++; }
        @Override public AnimationOutput sample() { return output; }
        @Override public boolean isActive() { return true; }
        @Override public void reset(ResetReason reason) { resetReason = reason; }
    }

    private final AnimationEngine engine = new AnimationEngine();

    private static CrosshairFrameContext frame(long id) {
        // Each frame uses a fixed 1/60 s delta and partial tick 0, so only the id varies between
        // calls.
        return new CrosshairFrameContext(id, 1.0 / 60.0, 0.0f, System.nanoTime());
    }

    @Test
    void sourcesRunOncePerFrameIdWithTheQueuedEvents() {
        FixedSource source = new FixedSource();
        source.output.offsetX = 3.0f;
        engine.addSource(source);
        // Adding the same source twice and adding null are expected to leave a single
        // registration, as the update count of 1 shows.
        engine.addSource(source);
        engine.addSource(null);
        engine.getEventQueue().enqueueAirSwing();
        PoseAccumulator pose = engine.updateFrame(frame(1));
        assertTrue(source.sawAirSwing);
        // Repeating id 1 must return the same accumulator instance without running the sources
        // again.
        assertSame(pose, engine.updateFrame(frame(1)));
        assertEquals(1, source.updates, "a repeated frame id runs nothing, and the source was added once");
        assertEquals(3.0f, pose.getCenterOffsetX());
        engine.updateFrame(frame(2));
        assertFalse(source.sawAirSwing, "events are consumed once");
    }

    @Test
    void invalidOrNonFiniteOutputsAreLeftOutAndTheBasePoseIsAdded() {
        FixedSource nonFinite = new FixedSource();
        nonFinite.output.rotationDegrees = Float.NaN;
        FixedSource invalid = new FixedSource();
        invalid.output.offsetX = 50.0f;
        invalid.output.valid = false;
        FixedSource good = new FixedSource();
        good.output.offsetX = 2.0f;
        engine.addSource(nonFinite);
        engine.addSource(invalid);
        engine.addSource(good);
        engine.setBasePoseCallback((frame, out) -> out.offsetX = 1.5f);
        PoseAccumulator pose = engine.updateFrame(frame(1));
        // 3.5 is 1.5 from the base pose plus 2.0 from the good source. The NaN rotation and the
        // invalid 50.0 offset add nothing, so rotation stays 0.
        assertEquals(3.5f, pose.getCenterOffsetX());
        assertEquals(0.0f, pose.getCenterRotation());
        // The fallback base pose keeps what the callback wrote, exposed as offsetXPixels.
        assertEquals(1.5f, engine.getFallbackBasePose().offsetXPixels);
    }

    @Test
    void resetAllResetsSourcesClearsEventsAndAcceptsTheSameFrameIdAgain() {
        FixedSource source = new FixedSource();
        engine.addSource(source);
        engine.updateFrame(frame(7));
        engine.getEventQueue().enqueueAirSwing();
        engine.resetAll(ResetReason.WORLD_LEAVE);
        assertEquals(ResetReason.WORLD_LEAVE, source.resetReason);
        // The same id 7 runs again after the reset, so updates reaches 2, and the swing queued
        // before the reset is never seen.
        engine.updateFrame(frame(7));
        assertEquals(2, source.updates);
        assertFalse(source.sawAirSwing);
    }

    @Test
    void profileValidatorRejectsNullAndNonFiniteProfiles() {
        assertTrue(ProfileValidator.validate(AirSwingProfile.DEFAULT));
        assertFalse(ProfileValidator.validate(null));
        SpringProfile residual = AirSwingProfile.DEFAULT.residual();
        // Only the first argument differs from valid values, and NaN or infinity there is enough
        // to fail.
        assertFalse(ProfileValidator.validate(new AirSwingProfile(Double.NaN, 0.112, 0.16f, residual, -0.018f, 0.002f, 0.012f)));
        assertFalse(ProfileValidator.validate(new AirSwingProfile(Double.POSITIVE_INFINITY, 0.112, 0.16f, residual, -0.018f, 0.002f, 0.012f)));
    }
}
