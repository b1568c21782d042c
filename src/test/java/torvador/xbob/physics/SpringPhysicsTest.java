/*
 * Tests FixedStepSpringSolver driving StableSpringChannel, SpringProfile's correction of
 * out-of-range values, and the standalone JellySpring. The solver cases feed frame-sized deltas
 * and check the fixed 240 Hz stepping: bad deltas skipped, the remainder carried as render alpha,
 * long stalls capped. Channel and JellySpring cases check clamping of target, position and
 * velocity, and that JellySpring settles exactly onto its target.
 */
package torvador.xbob.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvador.xbob.anim.JellySpring;

import org.junit.jupiter.api.Test;

/** The fixed-step solver with its spring channels, and the standalone JellySpring. */
class SpringPhysicsTest {

    @Test
    void solverStepsEachChannelOnceUntilItSettlesOnItsTarget() {
        FixedStepSpringSolver solver = new FixedStepSpringSolver();
        // From the damping ratio test, 200 and 20 give 20 / (2√200), about 0.71.
        StableSpringChannel channel = new StableSpringChannel(new SpringProfile(200.0f, 20.0f));
        solver.addChannel(channel);
        // The duplicate and the null are expected to be ignored, leaving one channel.
        solver.addChannel(channel);
        solver.addChannel(null);
        assertEquals(1, solver.channelCount());
        channel.setTarget(0.15);
        for (int i = 0; i < 120; i++) {
            // 120 advances of 1/60 s are two seconds of simulated time.
            solver.advance(1.0 / 60.0);
        }
        assertTrue(channel.isSettled(1.0e-3, 1.0e-2));
        assertEquals(0.15, channel.getRenderCurrent(), 1.0e-3);
    }

    @Test
    void solverSkipsBadDeltasAndCarriesTheRemainderAsRenderAlpha() {
        FixedStepSpringSolver solver = new FixedStepSpringSolver();
        StableSpringChannel channel = new StableSpringChannel(new SpringProfile(200.0f, 20.0f));
        solver.addChannel(channel);
        channel.applyImpulse(1.0);
        solver.advance(Double.NaN);
        solver.advance(-0.01);
        // NaN and negative deltas advance nothing, so the impulse has changed velocity but not
        // position.
        assertEquals(0.0, channel.getCurrent());
        // 10 ms is two 240 Hz steps and 1.67 ms over: 0.4 of the next step.
        solver.advance(0.010);
        assertEquals(0.4, solver.getRenderAlpha(), 1.0e-6);
        // The interpolated render value is expected to lie between 0 and the latest stepped value.
        assertTrue(channel.getRenderCurrent() > 0.0 && channel.getRenderCurrent() < channel.getCurrent());
        // A stall is capped at 0.1 s, 24 steps.
        solver.resetAccumulator();
        solver.advance(5.0);
        // 0.1 s is exactly 24 whole steps, so the leftover is under one step.
        assertTrue(solver.getAccumulator() < FixedStepSpringSolver.FIXED_STEP_SECONDS + 1.0e-9);
    }

    @Test
    void channelClampsTargetPositionAndVelocity() {
        // The third and fourth values act here as the ±0.2 bound on target and position and the
        // ±6.5 bound on velocity.
        StableSpringChannel channel = new StableSpringChannel(new SpringProfile(100.0f, 5.0f, 0.2f, 6.5f));
        channel.setTarget(5.0);
        assertEquals(0.2, channel.getTarget(), 1.0e-6);
        channel.applyImpulse(100.0);
        assertEquals(6.5, channel.getVelocity(), 1.0e-6);
        // setState clamps in both directions: -3 becomes -0.2, -50 becomes -6.5, and target 9
        // becomes 0.2.
        channel.setState(-3.0, -50.0, 9.0);
        assertEquals(-0.2, channel.getRenderCurrent(), 1.0e-6);
        assertEquals(-6.5, channel.getVelocity(), 1.0e-6);
        assertEquals(0.2, channel.getTarget(), 1.0e-6);
    }

    @Test
    void springProfileCorrectsOutOfRangeValues() {
        SpringProfile profile = new SpringProfile(-1.0f, -2.0f, 1.5f, 0.0f, -3.0f);
        // Profiles compare as values. Zero stiffness makes the damping ratio infinite, while 100
        // and 10 give 10 / (2√100) = 0.5.
        assertEquals(new SpringProfile(0.0f, 0.0f, 1.0f, 1.0f, 1.0f), profile);
        assertEquals(Double.POSITIVE_INFINITY, profile.dampingRatio());
        assertEquals(0.5, new SpringProfile(100.0f, 10.0f).dampingRatio(), 1.0e-9);
    }

    @Test
    void jellySpringSettlesAndSnapsExactlyOntoItsTarget() {
        JellySpring spring = new JellySpring(144.0f, 12.0f, 0.9f, 1.0f);
        spring.setTarget(0.5f);
        for (int i = 0; i < 240; i++) {
            // 240 frames of 1/60 s are four seconds, and exact equality means the spring snaps
            // onto its target.
            spring.update(1.0f / 60.0f);
        }
        assertEquals(0.5f, spring.getCurrent());
        assertEquals(0.0f, spring.getVelocity());
        assertTrue(spring.isSettled());
    }

    @Test
    void jellySpringIgnoresBadStepsAndCapsLongOnes() {
        JellySpring spring = new JellySpring(144.0f, 12.0f, 0.9f, 1.0f);
        spring.setTarget(0.5f);
        spring.update(0.0f);
        spring.update(-1.0f);
        spring.update(Float.NaN);
        spring.update(Float.POSITIVE_INFINITY);
        // Zero, negative, NaN and infinite steps all leave the spring at 0.
        assertEquals(0.0f, spring.getCurrent());
        JellySpring capped = new JellySpring(144.0f, 12.0f, 0.9f, 1.0f);
        capped.setTarget(0.5f);
        // The 2 s step runs on the untouched first spring and must match a 0.1 s step exactly, so
        // long steps are treated as 0.1 s.
        spring.update(2.0f);
        capped.update(0.1f);
        assertEquals(capped.getCurrent(), spring.getCurrent());
        assertEquals(capped.getVelocity(), spring.getVelocity());
    }

    @Test
    void jellySpringClampsToItsBounds() {
        JellySpring spring = new JellySpring(144.0f, 12.0f, 0.9f, 1.0f);
        // Current 5 clamps to 1, velocity 100 to 8, and target -5 to -1.
        spring.setState(5.0f, 100.0f, -5.0f);
        assertEquals(1.0f, spring.getCurrent());
        assertEquals(8.0f, spring.getVelocity());
        assertEquals(-1.0f, spring.getTarget());
        spring.shiftCurrentAndTarget(-0.5f);
        assertEquals(0.5f, spring.getCurrent());
        // Shifting by -0.5 moves current from 1 to 0.5, while the target, already -1, clamps at
        // -1.
        assertEquals(-1.0f, spring.getTarget());
    }
}
