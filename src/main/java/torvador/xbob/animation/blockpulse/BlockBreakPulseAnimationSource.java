/*
 * Plays a short, fading crosshair pulse after a block is destroyed. handleActions arms the pulse
 * and restarts its clock. update adds each frame's positive delta until the clock passes the
 * profile duration. sample turns the elapsed fraction into scale, rotation and weight that fall
 * from the profile's peaks to nothing along an ease-out cubic curve, written into one reused
 * AnimationOutput.
 */
package torvador.xbob.animation.blockpulse;

import torvador.xbob.animation.ActionSnapshot;
import torvador.xbob.animation.AnimationOutput;
import torvador.xbob.animation.AnimationSource;
import torvador.xbob.animation.ResetReason;
import torvador.xbob.frame.CrosshairFrameContext;

public class BlockBreakPulseAnimationSource implements AnimationSource {

    public static final String SOURCE_ID = "blockpulse";

    private final BlockBreakPulseProfile profile;
    private final AnimationOutput output = new AnimationOutput();

    private double elapsed;
    private boolean triggered;

    public BlockBreakPulseAnimationSource() {
        this(BlockBreakPulseProfile.DEFAULT);
    }

    public BlockBreakPulseAnimationSource(BlockBreakPulseProfile profile) {
        this.profile = profile;
    }

    @Override
    public String id() {
        return SOURCE_ID;
    }

    @Override
    public void handleActions(ActionSnapshot actions) {
        // A new break during a running pulse restarts it at full strength instead of stacking a
        // second pulse.
        if (actions.blockDestroyedTriggered) {
            elapsed = 0.0;
            triggered = true;
        }
    }

    @Override
    public void update(CrosshairFrameContext frame) {
        if (!triggered) {
            return;
        }

        double dt = frame.deltaSeconds();
        // Zero or negative deltas are ignored, so the clock never runs backwards.
        if (dt > 0.0) {
            elapsed += dt;
        }

        float durationSec = profile.durationMs() / 1000.0f;
        // The comparison is strictly greater, so a frame landing exactly on the duration is still
        // sampled once at t = 1, where the pulse is already 0.
        if (elapsed > durationSec) {
            triggered = false;
            elapsed = 0.0;
        }
    }

    @Override
    public AnimationOutput sample() {
        output.reset();
        if (!triggered) {
            return output;
        }

        float durationSec = profile.durationMs() / 1000.0f;
        float t = clamp01((float) elapsed / durationSec);

        // With the default 160 ms, at 80 ms t = 0.5 and easeOutCubic gives 0.875, so pulse is
        // 0.125 and scaleX is 1 + 0.06 * 0.125 = 1.0075.
        float pulse = 1.0f - easeOutCubic(t);

        output.scaleX = 1.0f + profile.scaleXPeak() * pulse;
        output.scaleY = 1.0f + profile.scaleYValley() * pulse;
        output.rotationDegrees = profile.rotationPeak() * pulse;
        output.weight = pulse;
        output.valid = true;

        return output;
    }

    @Override
    public boolean isActive() {
        return triggered;
    }

    @Override
    public void reset(ResetReason reason) {
        elapsed = 0.0;
        triggered = false;
        output.reset();
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static float easeOutCubic(float t) {
        t = clamp01(t);
        return 1.0f - (float) Math.pow(1.0f - t, 3.0);
    }
}
