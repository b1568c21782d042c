package torvador.xbob.animation.jumplanding;

import torvador.xbob.animation.ActionSnapshot;
import torvador.xbob.animation.AnchorMode;
import torvador.xbob.animation.AnimationOutput;
import torvador.xbob.animation.AnimationSource;
import torvador.xbob.animation.ResetReason;
import torvador.xbob.debug.XBobDebugLog;
import torvador.xbob.frame.CrosshairFrameContext;
import torvador.xbob.physics.FixedStepSpringSolver;
import torvador.xbob.physics.SpringProfile;
import torvador.xbob.physics.StableSpringChannel;

/**
 * Jump and landing animation, anchored at the crosshair's bottom centre: a small stretch on
 * takeoff and a squash on landing whose depth follows the landing strength, both springing back
 * to rest.
 */
public class JumpLandingAnimationSource implements AnimationSource {

    public static final String SOURCE_ID = "jumplanding";

    /** Lever arm from the crosshair centre down to its bottom edge, in pixels. */
    public static final float PIVOT_DISTANCE_Y = 7.5f;

    private static final float TAKEOFF_IMPULSE = 1.2f;
    private static final float LANDING_IMPULSE = 2.4f;
    /** Share of the vertical stretch given back on X, so the shape keeps its volume. */
    private static final float WIDTH_COMPENSATION = 0.5f;
    private static final float SETTLE_EPSILON = 0.001f;
    private static final float SETTLE_VEL = 0.01f;

    /** Vertical stretch: positive is taller, negative is squashed. */
    private final StableSpringChannel stretch =
            new StableSpringChannel(new SpringProfile(220.0f, 18.0f, 0.94f, 0.35f, 10.0f));
    private final AnimationOutput output = new AnimationOutput();

    private boolean active;

    @Override
    public String id() {
        return SOURCE_ID;
    }

    @Override
    public void handleActions(ActionSnapshot actions) {
        if (actions.takeoffTriggered) {
            // Positive means taller, so takeoff stretches upward.
            stretch.applyImpulse(TAKEOFF_IMPULSE);
            active = true;
            XBobDebugLog.engine("jump_takeoff");
        }
        // Takeoff and landing can both fire in one snapshot; their impulses add.
        if (actions.landingTriggered) {
            // At strength 1.0, landing kicks twice as hard as takeoff, the other way.
            stretch.applyImpulse(-LANDING_IMPULSE * actions.landingStrength);
            active = true;
            XBobDebugLog.engine("jump_landing", "strength", actions.landingStrength);
        }
    }

    @Override
    public void update(CrosshairFrameContext frame) {
        // Snapped to exactly zero once settled, so rest is an exact identity.
        if (active && stretch.isSettled(SETTLE_EPSILON, SETTLE_VEL)) {
            stretch.setState(0.0, 0.0, 0.0);
            active = false;
        }
    }

    @Override
    public AnimationOutput sample() {
        output.reset();
        if (!active) {
            return output;
        }
        float s = (float) stretch.getRenderCurrent();
        output.scaleY = 1.0f + s;
        // A stretch of 0.2 gives scaleY 1.2 and scaleX 0.9.
        output.scaleX = 1.0f - s * WIDTH_COMPENSATION;
        // Anchored at the bottom, so a squash keeps the bottom edge in place, 7.5 px below the
        // centre.
        output.anchorMode = AnchorMode.BOTTOM_CENTER;
        output.pivotDistanceY = PIVOT_DISTANCE_Y;
        return output;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void registerChannels(FixedStepSpringSolver solver) {
        solver.addChannel(stretch);
    }

    @Override
    public void reset(ResetReason reason) {
        active = false;
        stretch.reset();
        output.reset();
    }
}
