package torvador.xbob.physics;

import java.util.ArrayList;
import java.util.List;

/**
 * 정해진 주기(240Hz)로 스프링 그룹을 업데이트하고, 스텝 사이는 선형 보간으로 채웁니다.
 *
 * <p>적분은 프레임 레이트와 분리되어 각 스텝이 항상 {@code 1 / PHYSICS_HZ} 초만큼 진행됩니다. 렌더 측은
 * {@link #getRenderAlpha()}로 이전 스냅샷과 현재 상태 사이를 보간합니다.
 */
public class FixedStepSpringSolver {

    /** 고정 스텝 주파수(Hz). */
    public static final double PHYSICS_HZ = 240.0;
    /**
     * One step at 240 Hz is about 4.17 ms.
     */
    public static final double FIXED_STEP_SECONDS = 1.0 / PHYSICS_HZ;

    /** 프로파일의 드래그 팩터가 한 번 적용된다고 보는 기준 시간 간격입니다. */
    public static final double DRAG_REFERENCE_STEP_SECONDS = 1.0 / 20.0;

    /** 한 프레임에서 실행할 수 있는 최대 스텝 수입니다. */
    public static final int MAX_STEPS_PER_FRAME = 24;

    /** 기준 간격 하나에 들어가는 고정 스텝 수입니다. */
    private static final double DRAG_EXPONENT_DENOM = 12.0;

    private final List<StableSpringChannel> channels = new ArrayList<>();
    private double accumulator;

    public void addChannel(StableSpringChannel channel) {
        if (channel == null) {
            return;
        }
        // Duplicates are ignored so a channel is never integrated twice in one step.
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
    }

    public void removeChannel(StableSpringChannel channel) {
        channels.remove(channel);
    }

    public void clearAll() {
        channels.clear();
        // Dropping leftover time keeps the first step after clearing from running on stale time.
        accumulator = 0.0;
    }

    /**
     * {@code frameDt}(초)만큼 솔버를 전진시킵니다. 프레임당 최대 {@link #MAX_STEPS_PER_FRAME} 스텝을 실행합니다.
     * 유한하지 않거나 0 이하인 델타는 적분 없이 렌더 값만 다시 계산합니다.
     */
    public void advance(double frameDt) {
        if (!Double.isFinite(frameDt) || frameDt <= 0.0) {
            // Invalid delta: recompute render values from the unchanged state.
            computeRenderOutputs();
            return;
        }
        // Cap a single frame's accumulated time so a long stall can't spam the catch-up loop.
        double maxFrameDt = 0.1;
        // Caps one frame at 0.1 s, which is 24 steps, the same as MAX_STEPS_PER_FRAME.
        frameDt = Math.min(frameDt, maxFrameDt);
        accumulator += frameDt;

        int stepsThisFrame = 0;
        // If the step cap stops the loop, the leftover time stays in the accumulator and is run
        // off on later frames.
        while (accumulator >= FIXED_STEP_SECONDS && stepsThisFrame < MAX_STEPS_PER_FRAME) {
            // Snapshot current values into `previous` at the start of every step so the renderer can
            // reconstruct a sub-step blend with the alpha factor below.
            for (StableSpringChannel ch : channels) {
                // All channels are snapshotted before any integrates, so every channel's previous
                // value comes from the same step.
                ch.savePrevious();
            }
            for (StableSpringChannel ch : channels) {
                // Spreads the per-0.05 s drag over 12 steps, e.g. 0.965^(1/12) ≈ 0.99704 per step,
                // so 12 steps compound back to 0.965.
                double dragFactor = Math.pow(ch.getDragAtReferenceStep(), 1.0 / DRAG_EXPONENT_DENOM);
                ch.integrate(FIXED_STEP_SECONDS, dragFactor);
            }
            accumulator -= FIXED_STEP_SECONDS;
            stepsThisFrame++;
        }

        computeRenderOutputs();
    }

    private void computeRenderOutputs() {
        double alpha = getRenderAlpha();
        for (StableSpringChannel ch : channels) {
            ch.computeRender(alpha);
        }
    }

    /** 렌더 알파는 항상 [0,1] 범위에 있습니다. */
    public double getRenderAlpha() {
        if (accumulator <= 0.0) {
            return 0.0;
        }
        // Fraction of the next step already elapsed, e.g. 2 ms left over gives 0.002 / 0.004167 ≈
        // 0.48.
        double alpha = accumulator / FIXED_STEP_SECONDS;
        // Clamped because a capped frame can leave more than one step in the accumulator.
        return Math.min(alpha, 1.0);
    }

    /** 누적된 시간을 버립니다. */
    public void resetAccumulator() {
        accumulator = 0.0;
    }

    public int channelCount() {
        return channels.size();
    }

    public double getAccumulator() {
        return accumulator;
    }
}
