/*
 * Turns each entity hit in an action snapshot into two spring impulses, a scale pop and a rotation
 * kick, on channels that a shared fixed-step solver advances once registerChannels has added them.
 * handleActions starts the animation. update ends it once both springs settle, zeroing their
 * state. sample turns the springs' render values into a uniform scale and a rotation, or identity
 * while inactive.
 */
package torvador.xbob.animation.hit;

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
 * Entity-hit animation: a scale pop with a small rotation kick that springs back to rest. The kick
 * grows with the damage up to {@link #DAMAGE_CAP}; a blocked hit (damage 0) plays the weakest kick.
 */
public class HitAnimationSource implements AnimationSource {

    public static final String SOURCE_ID = "hit";

    /** Damage at and above which the kick stops growing. */
    public static final float DAMAGE_CAP = 10.0f;
    /** Kick strength of a 0-damage hit, as a fraction of the strongest kick. */
    private static final float MIN_STRENGTH = 0.35f;

    private static final float SCALE_IMPULSE = 2.4f;
    private static final float ROTATION_IMPULSE = 120.0f;
    private static final float SCALE_SETTLE_EPSILON = 0.001f;
    private static final float SCALE_SETTLE_VEL = 0.01f;
    private static final float ROTATION_SETTLE_EPSILON = 0.05f;
    private static final float ROTATION_SETTLE_VEL = 0.5f;

    /**
     * The scale spring's value is a fraction added to 1, and the rotation spring's value is in
     * degrees, as sample reads them.
     */
    private final StableSpringChannel hitScale =
            new StableSpringChannel(new SpringProfile(300.0f, 16.0f, 0.94f, 0.3f, 8.0f));
    private final StableSpringChannel hitRotation =
            new StableSpringChannel(new SpringProfile(260.0f, 16.0f, 0.94f, 12.0f, 300.0f));
    private final AnimationOutput output = new AnimationOutput();

    private boolean active;
    /**
     * Starts at 1 and is flipped before use, so the first hit kicks in the negative direction;
     * reset leaves it as it is, so the alternation carries on across resets.
     */
    private int hitDir = 1;

    @Override
    public String id() {
        return SOURCE_ID;
    }

    @Override
    public void handleActions(ActionSnapshot actions) {
        if (actions.entityHitTriggered) {
            // Damage is clamped to 0 through 10 before scaling. For example, 6 damage gives
            // strength 0.35 + 0.65 × 0.6 = 0.74, a scale impulse of 2.4 × 0.74 ≈ 1.78, while 15
            // damage clamps to 10 and gives strength 1.
            float damage = Math.max(0.0f, Math.min(DAMAGE_CAP, actions.entityHitDamage));
            float strength = MIN_STRENGTH + (1.0f - MIN_STRENGTH) * damage / DAMAGE_CAP;
            // Each hit kicks the opposite way from the previous one.
            hitDir *= -1;
            hitScale.applyImpulse(SCALE_IMPULSE * strength);
            hitRotation.applyImpulse(hitDir * ROTATION_IMPULSE * strength);
            active = true;

            XBobDebugLog.attackEvent("hit_start", "damage", actions.entityHitDamage, "strength", strength);
        }
    }

    @Override
    public void update(CrosshairFrameContext frame) {
        if (!active) {
            return;
        }
        // Both springs must settle, each against thresholds in its own units; their state is then
        // zeroed so leftovers below the thresholds do not linger into the next hit.
        if (hitScale.isSettled(SCALE_SETTLE_EPSILON, SCALE_SETTLE_VEL)
                && hitRotation.isSettled(ROTATION_SETTLE_EPSILON, ROTATION_SETTLE_VEL)) {
            hitScale.setState(0.0, 0.0, 0.0);
            hitRotation.setState(0.0, 0.0, 0.0);
            active = false;
        }
    }

    @Override
    public AnimationOutput sample() {
        // The same output object is reset and refilled on every call, so it reflects only the
        // latest sample.
        output.reset();
        if (!active) {
            return output;
        }
        float scale = 1.0f + (float) hitScale.getRenderCurrent();
        output.scaleX = scale;
        output.scaleY = scale;
        output.rotationDegrees = (float) hitRotation.getRenderCurrent();
        return output;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void registerChannels(FixedStepSpringSolver solver) {
        solver.addChannel(hitScale);
        solver.addChannel(hitRotation);
    }

    @Override
    public void reset(ResetReason reason) {
        active = false;
        hitScale.reset();
        hitRotation.reset();
        output.reset();
    }
}
