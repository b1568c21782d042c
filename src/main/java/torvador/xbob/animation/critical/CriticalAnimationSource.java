/*
 * Drives a critical-hit crosshair spin with spring channels and a four-state machine.
 * handleActions flips the spin direction, gives the rotation spring a signed velocity, adds small
 * jelly and random offset impulses, and enters SPINNING. update then moves spring targets along
 * eased curves through SPINNING, RETURNING and SETTLING, until the springs settle or a timeout
 * zeroes them and the source goes IDLE. The channels are handed to a FixedStepSpringSolver in
 * registerChannels; this class only sets their targets and states, and sample reads their render
 * values.
 */
package torvador.xbob.animation.critical;

import torvador.xbob.animation.ActionSnapshot;
import torvador.xbob.animation.AnimationOutput;
import torvador.xbob.animation.AnimationSource;
import torvador.xbob.animation.ResetReason;
import torvador.xbob.debug.XBobDebugLog;
import torvador.xbob.frame.CrosshairFrameContext;
import torvador.xbob.physics.FixedStepSpringSolver;
import torvador.xbob.physics.SpringProfile;
import torvador.xbob.physics.StableSpringChannel;

public class CriticalAnimationSource implements AnimationSource {

    public static final String SOURCE_ID = "critical";

    /**
     * IDLE produces no output; the others run in the order SPINNING, RETURNING, SETTLING, and a
     * new critical restarts SPINNING from any state.
     */
    private enum State { IDLE, SPINNING, RETURNING, SETTLING }

    private final CriticalProfile profile;
    private final StableSpringChannel critRotation;
    private final StableSpringChannel critScaleDelta;
    private final StableSpringChannel critJelly;
    private final StableSpringChannel critOffsetX;
    private final StableSpringChannel critOffsetY;
    private final AnimationOutput output = new AnimationOutput();

    private State state = State.IDLE;
    private double elapsed;
    /**
     * Negated before each spin, so the first critical turns in the negative direction and later
     * ones alternate; reset does not restore it.
     */
    private int critDir = 1;
    private float critMultiplier = 1.0f;
    /**
     * Rotation and scale captured when SPINNING ends; RETURNING interpolates from these values to
     * zero.
     */
    private float returnStartRotation;
    private float returnStartScaleDelta;
    private Object critTarget;

    public CriticalAnimationSource() {
        this(CriticalProfile.DEFAULT);
    }

    public CriticalAnimationSource(CriticalProfile profile) {
        this.profile = profile;

        this.critRotation = new StableSpringChannel(new SpringProfile(92.0f, 15.0f, 0.94f, 400.0f, 2200.0f));
        this.critScaleDelta = new StableSpringChannel(new SpringProfile(105.0f, 18.0f, SpringProfile.DRAG_FAST, 0.35f, 6.0f));
        this.critJelly = new StableSpringChannel(new SpringProfile(55.0f, 11.0f, 0.90f, 0.06f));
        this.critOffsetX = new StableSpringChannel(new SpringProfile(24.0f, 7.0f, 0.88f, 2.5f));
        this.critOffsetY = new StableSpringChannel(new SpringProfile(24.0f, 7.0f, 0.88f, 2.5f));
    }

    @Override
    public String id() {
        return SOURCE_ID;
    }

    @Override
    public void handleActions(ActionSnapshot actions) {
        if (actions.criticalTriggered) {
            critDir *= -1;
            critMultiplier = actions.criticalMultiplier;
            critTarget = actions.criticalTarget;
            state = State.SPINNING;
            elapsed = 0.0;

            // Position and target restart at 0 while the velocity carries the direction-signed 720
            // kick, so the spring is already moving before update sets the first target.
            float angularImpulse = critDir * 720.0f;
            critRotation.setState(0.0, angularImpulse, 0.0);

            critScaleDelta.setTarget(0.0);
            critJelly.applyImpulse(0.04f);
            // Offsets are centred on zero, within ±0.6 horizontally and ±0.4 vertically.
            critOffsetX.applyImpulse((float) (Math.random() - 0.5) * 1.2f);
            critOffsetY.applyImpulse((float) (Math.random() - 0.5) * 0.8f);

            XBobDebugLog.attackEvent("critical_start",
                    "dir", critDir, "state", "SPINNING");
        }
    }

    @Override
    public void update(CrosshairFrameContext frame) {
        if (state == State.IDLE) {
            return;
        }

        double dt = frame.deltaSeconds();
        // Non-positive deltas skip the whole frame, so state transitions happen only on frames
        // that advance time.
        if (dt <= 0.0) return;

        elapsed += dt;

        switch (state) {
            case SPINNING -> {
                // With the default 200 ms spin, at 100 ms progress is 0.5 and smoothP 0.875,
                // giving a rotation target of 315 degrees times the direction and a scale target
                // of -0.21 * 0.875 ≈ -0.184.
                float progress = clamp01((float) elapsed / (profile.spinDurationMs() / 1000.0f));
                float smoothP = easeOutCubic(progress);

                float rotationTarget = critDir * 360.0f * smoothP;
                critRotation.setTarget(rotationTarget);

                float scaleTarget = profile.scaleDeltaTarget() * smoothP;
                critScaleDelta.setTarget(scaleTarget);

                // One full sine cycle across the spin, scaled by an envelope that reaches zero at
                // half progress, so the jelly wobble acts only in the first half.
                float jellyPulse = (float) Math.sin(progress * Math.PI * 2.0);
                float jellyEnv = 1.0f - easeOutCubic(clamp01(progress / 0.5f));
                critJelly.setTarget(jellyPulse * jellyEnv * 0.03f);

                if (progress >= 1.0f) {
                    // The spin ends near ±360 degrees; wrapping the angle into (-180, 180] and
                    // shifting the target by the same delta keeps velocity and the spring's
                    // remaining distance, so the return travels a small angle instead of unwinding
                    // a full turn. For example 355 becomes -5 and a target of 360 becomes 0.
                    float currentRot = (float) critRotation.getCurrent();
                    float wrapped = wrapToNearestZero(currentRot);
                    float delta = wrapped - currentRot;
                    double shiftedTarget = critRotation.getTarget() + delta;
                    critRotation.setState(wrapped, critRotation.getVelocity(), shiftedTarget);

                    returnStartRotation = (float) critRotation.getCurrent();
                    returnStartScaleDelta = (float) critScaleDelta.getCurrent();
                    state = State.RETURNING;
                    elapsed = 0.0;
                }
            }
            case RETURNING -> {
                float ratio = clamp01((float) elapsed / (profile.returnDurationMs() / 1000.0f));
                // easeInOutCubic starts and ends slowly; at ratio 0.25 it gives 4 * 0.25^3 =
                // 0.0625 of the way to zero.
                float smoothR = easeInOutCubic(ratio);

                critRotation.setTarget(lerp(returnStartRotation, 0.0f, smoothR));
                critScaleDelta.setTarget(lerp(returnStartScaleDelta, 0.0f, smoothR));
                critJelly.setTarget(0.0);

                if (ratio >= 1.0f) {
                    critRotation.setTarget(0.0);
                    critScaleDelta.setTarget(0.0);
                    state = State.SETTLING;
                    elapsed = 0.0;
                }
            }
            case SETTLING -> {
                critRotation.setTarget(0.0);
                critScaleDelta.setTarget(0.0);
                critJelly.setTarget(0.0);
                critOffsetX.setTarget(0.0);
                critOffsetY.setTarget(0.0);

                // Only rotation and scale are tested; jelly and offsets are zeroed together with
                // them when SETTLING ends.
                boolean fullySettled = critRotation.isSettled(profile.rotationSettleEpsilon(), profile.rotationSettleVel())
                        && critScaleDelta.isSettled(profile.scaleSettleEpsilon(), profile.scaleSettleVel());

                // With the default 70 ms limit, SETTLING ends after just over 70 ms of frame time
                // even if the springs still move.
                boolean timedOut = elapsed > profile.maxSettlingMs() / 1000.0;

                if (fullySettled || timedOut) {
                    // Hard-zeroing position, velocity and target on every channel makes the next
                    // critical start from rest.
                    critRotation.setState(0.0, 0.0, 0.0);
                    critScaleDelta.setState(0.0, 0.0, 0.0);
                    critJelly.setState(0.0, 0.0, 0.0);
                    critOffsetX.setState(0.0, 0.0, 0.0);
                    critOffsetY.setState(0.0, 0.0, 0.0);
                    state = State.IDLE;

                    // Logged only when the timeout, not settling, ended the state.
                    if (timedOut && !fullySettled) {
                        XBobDebugLog.attackEvent("JY1_CRIT_SAFETY_TIMEOUT", "elapsed", elapsed);
                    }
                }
            }
        }
    }

    @Override
    public AnimationOutput sample() {
        output.reset();

        if (state == State.IDLE) {
            return output;
        }

        output.rotationDegrees = (float) critRotation.getRenderCurrent();
        output.offsetX = (float) critOffsetX.getRenderCurrent();
        output.offsetY = (float) critOffsetY.getRenderCurrent();

        float uniform = 1.0f + (float) critScaleDelta.getRenderCurrent();
        float jw = (float) critJelly.getRenderCurrent();
        // Jelly stretches X and squashes Y; the 0.80 divisor floor keeps Y from growing without
        // bound when jw is very negative, and both axes stay within 0.72 to 1.28. For example,
        // uniform 0.9 and jw 0.03 give scaleX 0.927 and scaleY about 0.874.
        output.scaleX = clamp(uniform * (1.0f + jw), 0.72f, 1.28f);
        output.scaleY = clamp(uniform / Math.max(0.80f, 1.0f + jw), 0.72f, 1.28f);

        // Weight stays 1 in every non-IDLE state, including SETTLING.
        output.weight = 1.0f;

        return output;
    }

    @Override
    public boolean isActive() {
        return state != State.IDLE;
    }

    @Override
    public void registerChannels(FixedStepSpringSolver solver) {
        solver.addChannel(critRotation);
        solver.addChannel(critScaleDelta);
        solver.addChannel(critJelly);
        solver.addChannel(critOffsetX);
        solver.addChannel(critOffsetY);
    }

    @Override
    public void reset(ResetReason reason) {
        state = State.IDLE;
        elapsed = 0.0;
        critRotation.reset();
        critScaleDelta.reset();
        critJelly.reset();
        critOffsetX.reset();
        critOffsetY.reset();
        output.reset();
    }

    private static float clamp01(float v) {
        return Math.max(0.0f, Math.min(1.0f, v));
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * clamp01(t);
    }

    private static float easeOutCubic(float t) {
        t = clamp01(t);
        return 1.0f - (float) Math.pow(1.0f - t, 3.0);
    }

    private static float easeInOutCubic(float t) {
        t = clamp01(t);
        return t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3.0) / 2.0f;
    }

    /**
     * Java's % keeps the dividend's sign, so -370 gives -10 and 540 gives 180; non-finite input
     * returns 0.
     */
    private static float wrapToNearestZero(float deg) {
        if (!Float.isFinite(deg)) return 0.0f;
        float w = deg % 360.0f;
        if (w > 180.0f) w -= 360.0f;
        if (w <= -180.0f) w += 360.0f;
        return w;
    }
}
