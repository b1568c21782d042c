/*
 * Drives a crosshair scale pulse each time an air swing is triggered. A trigger restarts a
 * fixed-time analytic carrier curve. The curve rises from 0 to PEAK_DELTA by CARRIER_PEAK_TIME and
 * falls back to 0 by CARRIER_END_TIME. At the peak it injects an impulse into a residual spring
 * channel. That spring is stepped by the shared FixedStepSpringSolver it joins in
 * registerChannels, so update only advances the carrier and checks whether the residual has
 * settled. sample adds carrier and residual into one scale, then stretches X and squashes Y in
 * proportion to residual velocity.
 */
package torvador.xbob.animation.airswing;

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
 * 空挥动画源。
 *
 * <p>载体动画使用解析轨迹（不使用二阶弹簧积分），飞圈能量由残差层弹簧承担。</p>
 */
public class AirSwingAnimationSource implements AnimationSource {
    public static final String SOURCE_ID = "airswing";
    private static final double CARRIER_PEAK_TIME = 0.052;
    private static final double CARRIER_END_TIME = 0.112;
    /**
     * Carrier delta at the peak, so the carrier alone reaches a scale of 1.16.
     */
    private static final float PEAK_DELTA = 0.160f;
    // 速度驱动拉伸风格参数
    private static final float VEL_JELLY_COEFF = 0.008f;
    private static final float VEL_JELLY_MIN = -0.025f;
    private static final float VEL_JELLY_MAX = 0.025f;
    /**
     * Floor for the Y divisor; with vj clamped to ±0.025 the divisor already stays within [0.975,
     * 1.025].
     */
    private static final float VEL_JELLY_DENOM_MIN = 0.850f;
    private static final float MIN_FINAL_SCALE = 0.930f;
    private static final float MAX_FINAL_SCALE = 1.200f;
    /**
     * Factor applied to residual position and velocity on each retrigger once 50 consecutive
     * triggers are reached: 0.060 becomes 0.057.
     */
    private static final float RETRIGGER_DECAY = 0.95f;

    private enum Phase { IDLE, CARRIER, RESIDUAL }

    private Phase phase = Phase.IDLE;
    private final AirSwingProfile profile;
    private final StableSpringChannel residualSpring;
    private final AnimationOutput output = new AnimationOutput();

    private double carrierElapsed;
    private float carrierScaleDelta;
    private double carrierVelocity; // 载体当前缩放变化率
    private int triggerCount;
    /**
     * Counts triggers that arrive while the source is not IDLE; a trigger arriving from IDLE
     * resets it to 0.
     */
    private int consecutiveCount;

    // 轨迹统计
    private float firstPeak = 1.0f;
    private float minScale = 1.0f;
    private float secondPeak = 1.0f;
    private boolean crossedCenter;
    private boolean negOvershoot;

    public AirSwingAnimationSource() {
        this(AirSwingProfile.DEFAULT);
    }

    public AirSwingAnimationSource(AirSwingProfile profile) {
        this.profile = profile;
        this.residualSpring = new StableSpringChannel(profile.residual());
    }

    @Override public String id() { return SOURCE_ID; }

    @Override
    public void handleActions(ActionSnapshot actions) {
        if (actions.airSwingTriggered) {
            // 按 actions.airSwingTriggerCount 触发对应的转身次数
            for (int i = 0; i < actions.airSwingTriggerCount; i++) {
                trigger();
            }
        }
    }

    @Override
    public void update(CrosshairFrameContext frame) {
        if (phase == Phase.IDLE) return;
        double remaining = frame.deltaSeconds();
        if (remaining <= 0.0) return;
        // Splits the frame time at phase boundaries; the 1e-9 tolerance stops tiny floating
        // leftovers from running extra iterations.
        while (remaining > 1.0e-9 && phase != Phase.IDLE) {
            switch (phase) {
                case CARRIER:
                    remaining = advanceCarrier(remaining);
                    break;
                // The residual spring is advanced by the shared fixed-step solver registered in
                // registerChannels, so this branch only goes back to IDLE once it has settled and
                // consumes the remaining time; without it the loop would never end.
                case RESIDUAL:
                    // 残差层由固定步长求解器步进
                    if (!hasResidualEnergy()) phase = Phase.IDLE;
                    remaining = 0;
                    break;
            }
        }
    }

    @Override
    public AnimationOutput sample() {
        output.reset();
        if (phase == Phase.IDLE && !hasResidualEnergy()) {
            return output;
        }
        // Drawing uses the spring's render value, while trigger and hasResidualEnergy read
        // getCurrent.
        double residualRenderCurrent = residualSpring.getRenderCurrent();
        double residualVelocity = residualSpring.getVelocity();
        // Example: a carrier delta of 0.16 plus a residual of -0.01 gives a uniform scale of 1.15.
        float uniformScale = 1.0f + carrierScaleDelta + (float) residualRenderCurrent;
        float vj = clamp((float) (-residualVelocity * VEL_JELLY_COEFF), VEL_JELLY_MIN, VEL_JELLY_MAX);
        // 速度驱动的拉伸：scaleX 乘以 (1 + vj)，scaleY 除以 (1 + vj)
        float sx = clamp(uniformScale * (1f + vj), MIN_FINAL_SCALE, MAX_FINAL_SCALE);
        float sy = clamp(uniformScale / Math.max(VEL_JELLY_DENOM_MIN, 1f + vj), MIN_FINAL_SCALE, MAX_FINAL_SCALE);
        output.scaleX = sx;
        output.scaleY = sy;
        output.weight = 1.0f;
        output.anchorMode = AnchorMode.CENTER;
        output.valid = true;
        return output;
    }

    /**
     * Stays active while the phase is not IDLE or the residual still has position or velocity
     * above its epsilons.
     */
    @Override public boolean isActive() { return phase != Phase.IDLE || hasResidualEnergy(); }


    /**
     * Without this registration the residual channel is never stepped, because update does not
     * integrate it.
     */
    @Override public void registerChannels(FixedStepSpringSolver solver) { solver.addChannel(residualSpring); }

    @Override
    public void reset(ResetReason reason) {
        phase = Phase.IDLE;
        carrierElapsed = 0.0;
        carrierScaleDelta = 0.0f;
        carrierVelocity = 0.0;
        triggerCount = 0;
        consecutiveCount = 0;
        residualSpring.reset();
        output.reset();
    }

    private void trigger() {
        triggerCount++;
        String fromPhase = phase.name();
        // 当前视觉能量（载体 + 残差）
        float visualBefore = carrierScaleDelta + (float) residualSpring.getCurrent();

        // 视觉能量超过残差上限时记录日志并夹紧
        double maxAbs = profile.residual().maxAbs();
        // A combined value beyond ±maxAbs is logged and clamped with its sign, so 0.2 with maxAbs
        // 0.080 becomes 0.080; the clamped value is not written back to the spring.
        if (Math.abs(visualBefore) > maxAbs) {
            XBobDebugLog.airSwing("retrigger_clamped", "visualBefore", visualBefore, "maxAbs", maxAbs);
            visualBefore = (float) (Math.signum(visualBefore) * maxAbs);
        }

        if (phase != Phase.IDLE) {
            consecutiveCount++;
            // 连续触发过多时衰减残差能量
            if (consecutiveCount >= 50) {
                residualSpring.setState(residualSpring.getCurrent() * RETRIGGER_DECAY,
                        residualSpring.getVelocity() * RETRIGGER_DECAY, 0.0);
            }
        } else {
            consecutiveCount = 0;
        }
        // Restarts the carrier from zero even mid-curve, so a partly finished pulse is dropped
        // while the residual spring keeps its state.
        carrierElapsed = 0.0;
        carrierScaleDelta = 0.0f;
        carrierVelocity = 0.0;
        phase = Phase.CARRIER;
        crossedCenter = false;
        negOvershoot = false;
        firstPeak = 1.0f; minScale = 1.0f; secondPeak = 1.0f;
        XBobDebugLog.airSwing("triggered",
                "fromPhase", fromPhase, "toPhase", "CARRIER",
                "eventId", triggerCount, "consecutive", consecutiveCount);
    }

    /**
     * Returns unused time and clips steps at the peak and end boundaries. Example: elapsed 0.040
     * with 0.030 remaining steps 0.012 to the peak, injects the impulse and returns 0.018. The
     * next call falls through to a plain 0.018 step, ending at 0.070.
     */
    private double advanceCarrier(double remaining) {
        double timeToPeak = CARRIER_PEAK_TIME - carrierElapsed;
        double timeToEnd = CARRIER_END_TIME - carrierElapsed;
        if (carrierElapsed < CARRIER_PEAK_TIME && remaining >= timeToPeak) {
            updateCarrier(timeToPeak);
            remaining -= timeToPeak;
            // 到达正峰时向残差层注入掉头冲量
            residualSpring.applyImpulse(profile.turnaroundImpulse());
            XBobDebugLog.airSwing("first_peak", "scale", 1.0f + carrierScaleDelta,
                    "timeMs", (long)(carrierElapsed * 1000));
            firstPeak = 1.0f + carrierScaleDelta;
            return remaining;
        }
        if (carrierElapsed >= CARRIER_PEAK_TIME && carrierElapsed < CARRIER_END_TIME && remaining >= timeToEnd) {
            updateCarrier(timeToEnd);
            remaining -= timeToEnd;
            carrierScaleDelta = 0.0f;
            carrierVelocity = 0.0;
            phase = Phase.RESIDUAL;
            XBobDebugLog.airSwing("phase", "from", "CARRIER", "to", "RESIDUAL",
                    "finalCarrierDelta", carrierScaleDelta);
            return remaining;
        }
        // The step stays inside the current segment, so it consumes all remaining time.
        updateCarrier(remaining);
        return 0.0;
    }

    private void updateCarrier(double dt) {
        carrierElapsed += dt;
        if (carrierElapsed <= CARRIER_PEAK_TIME) {
            double p = carrierElapsed / CARRIER_PEAK_TIME;
            float oldDelta = carrierScaleDelta;
            // Ease-out cubic: at p = 0.5 it gives 1 - 0.125 = 0.875 of the peak, which is 0.14; at
            // p = 1 it gives exactly 0.160.
            carrierScaleDelta = PEAK_DELTA * (float)(1.0 - Math.pow(1.0 - p, 3));
            // Finite-difference rate; the dt > 0 guard avoids dividing by zero.
            if (dt > 0) carrierVelocity = (carrierScaleDelta - oldDelta) / dt;
        } else if (carrierElapsed <= CARRIER_END_TIME) {
            double u = (carrierElapsed - CARRIER_PEAK_TIME) / (CARRIER_END_TIME - CARRIER_PEAK_TIME);
            u = Math.max(0.0, Math.min(1.0, u)); // 防御性：确保 u ∈ [0,1]
            float oldDelta = carrierScaleDelta;
            // 2u³ - 3u² + 1 falls from 1 to 0 with zero slope at both ends; at u = 0.5 it gives
            // 0.5, which is a delta of 0.08.
            carrierScaleDelta = PEAK_DELTA * (float)(2.0 * u * u * u - 3.0 * u * u + 1.0);
            if (dt > 0) carrierVelocity = (carrierScaleDelta - oldDelta) / dt;
        } else {
            // Reached only when elapsed overshoots the end time; the carrier is zeroed and control
            // hands over to the residual phase.
            carrierScaleDelta = 0.0f;
            carrierVelocity = 0.0;
            if (phase == Phase.CARRIER) phase = Phase.RESIDUAL;
        }
    }

    private boolean hasResidualEnergy() {
        // Energy remains if either position or velocity exceeds its threshold, which defaults to
        // 0.002 and 0.012/s in AirSwingProfile.DEFAULT.
        return Math.abs(residualSpring.getCurrent()) > profile.positionEpsilon()
                || Math.abs(residualSpring.getVelocity()) > profile.velocityEpsilon();
    }

    private void advanceResidualSimple(double dt) {
        if (dt <= 0.0) return;
        residualSpring.setTarget(0.0);
        SpringProfile sp = profile.residual();
        double error = -residualSpring.getCurrent();
        double accel = error * sp.stiffness() - residualSpring.getVelocity() * sp.damping();
        double newVel = residualSpring.getVelocity() + accel * dt;
        newVel *= Math.pow(sp.dragAtReferenceStep(), dt / FixedStepSpringSolver.DRAG_REFERENCE_STEP_SECONDS);
        newVel = clamp(newVel, -sp.maxVelocity(), sp.maxVelocity());
        double newCur = residualSpring.getCurrent() + newVel * dt;
        newCur = clamp(newCur, -sp.maxAbs(), sp.maxAbs());
        residualSpring.setState(newCur, newVel, 0.0);
    }

    public double getCarrierElapsed() { return carrierElapsed; }
    public float getCarrierScaleDelta() { return carrierScaleDelta; }
    public Phase getPhase() { return phase; }
    public StableSpringChannel getResidualSpring() { return residualSpring; }
    public int getTriggerCount() { return triggerCount; }
    public float getFirstPeak() { return firstPeak; }
    public float getMinScale() { return minScale; }

    /**
     * Bounds v to [min, max]; a NaN input passes through unchanged, because Math.min and Math.max
     * return NaN.
     */
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    private static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
}
