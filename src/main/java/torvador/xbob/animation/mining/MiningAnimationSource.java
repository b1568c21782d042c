/*
 * Drives two springs, scale and tilt, toward targets that follow a sine rhythm while the latest
 * action snapshot says the player is actually mining, and toward zero otherwise. handleActions
 * records the mining flag and switches the source on. update advances the rhythm phase with frame
 * time and, after mining ends, switches the source off once both springs settle. sample turns the
 * springs' render values into a uniform scale and a rotation.
 */
package torvador.xbob.animation.mining;

import torvador.xbob.animation.ActionSnapshot;
import torvador.xbob.animation.AnimationOutput;
import torvador.xbob.animation.AnimationSource;
import torvador.xbob.animation.ResetReason;
import torvador.xbob.debug.XBobDebugLog;
import torvador.xbob.frame.CrosshairFrameContext;
import torvador.xbob.physics.FixedStepSpringSolver;
import torvador.xbob.physics.SpringProfile;
import torvador.xbob.physics.StableSpringChannel;

/**
 * Mining animation: while the player is actually mining, the crosshair dips and tilts in a steady
 * rhythm; when mining stops the springs ease it back to rest.
 */
public class MiningAnimationSource implements AnimationSource {

    public static final String SOURCE_ID = "mining";

    /** Strokes per second, close to the arm's swing while digging. */
    private static final double RHYTHM_HZ = 3.3;
    /** Scale dip at the bottom of each stroke. */
    private static final float SCALE_DIP = -0.06f;
    private static final float TILT_DEGREES = 3.0f;
    private static final float SCALE_SETTLE_EPSILON = 0.001f;
    private static final float SCALE_SETTLE_VEL = 0.01f;
    private static final float TILT_SETTLE_EPSILON = 0.05f;
    private static final float TILT_SETTLE_VEL = 0.5f;

    private final StableSpringChannel miningScale =
            new StableSpringChannel(new SpringProfile(400.0f, 30.0f, 0.94f, 0.2f, 4.0f));
    private final StableSpringChannel miningTilt =
            new StableSpringChannel(new SpringProfile(400.0f, 30.0f, 0.94f, 10.0f, 200.0f));
    private final AnimationOutput output = new AnimationOutput();

    private boolean mining;
    private boolean active;
    /**
     * Rhythm phase in radians; it keeps growing while mining and goes back to 0 only when the
     * animation settles or is reset.
     */
    private double phase;

    @Override
    public String id() {
        return SOURCE_ID;
    }

    @Override
    public void handleActions(ActionSnapshot actions) {
        if (actions.actuallyMining && !active) {
            XBobDebugLog.engine("mining_start");
        }
        mining = actions.actuallyMining;
        // Mining can only switch the source on here; update switches it off once the springs
        // settle, so the ease back to rest keeps playing.
        active |= mining;
    }

    @Override
    public void update(CrosshairFrameContext frame) {
        if (!active) {
            return;
        }
        if (mining) {
            // At 3.3 strokes per second the phase gains 2π × 3.3 ≈ 20.7 radians per second, about
            // 0.33 per 16 ms frame.
            phase += frame.deltaSeconds() * RHYTHM_HZ * 2.0 * Math.PI;
            // (1 − cos phase) / 2 runs from 0 to 1, so the scale target falls from 0 to −0.06 at
            // phase π (scale 0.94) and back; the tilt swings ±3 degrees a quarter cycle ahead.
            miningScale.setTarget(SCALE_DIP * (1.0 - Math.cos(phase)) * 0.5);
            miningTilt.setTarget(TILT_DEGREES * Math.sin(phase));
            // Returning here skips the settle check, so the source cannot switch off while mining.
            return;
        }
        miningScale.setTarget(0.0);
        miningTilt.setTarget(0.0);
        if (miningScale.isSettled(SCALE_SETTLE_EPSILON, SCALE_SETTLE_VEL)
                && miningTilt.isSettled(TILT_SETTLE_EPSILON, TILT_SETTLE_VEL)) {
            miningScale.setState(0.0, 0.0, 0.0);
            miningTilt.setState(0.0, 0.0, 0.0);
            phase = 0.0;
            active = false;
            XBobDebugLog.engine("mining_settled");
        }
    }

    @Override
    public AnimationOutput sample() {
        output.reset();
        if (!active) {
            return output;
        }
        float scale = 1.0f + (float) miningScale.getRenderCurrent();
        output.scaleX = scale;
        output.scaleY = scale;
        output.rotationDegrees = (float) miningTilt.getRenderCurrent();
        return output;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void registerChannels(FixedStepSpringSolver solver) {
        solver.addChannel(miningScale);
        solver.addChannel(miningTilt);
    }

    @Override
    public void reset(ResetReason reason) {
        mining = false;
        active = false;
        phase = 0.0;
        miningScale.reset();
        miningTilt.reset();
        output.reset();
    }
}
