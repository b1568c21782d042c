package torvador.xbob.animation;

import java.util.ArrayList;
import java.util.List;

import torvador.xbob.action.ActionEventQueue;
import torvador.xbob.debug.XBobDebugLog;
import torvador.xbob.frame.CrosshairFrameContext;
import torvador.xbob.physics.FixedStepSpringSolver;
import torvador.xbob.pose.CrosshairPose;

/**
 * Headless animation engine.
 *
 * <p>On each {@link #updateFrame(CrosshairFrameContext)}:
 * <ol>
 *   <li>Drop stale events from queue (by frame timestamp)</li>
 *   <li>Consume remaining fresh events into a reusable {@link ActionSnapshot}</li>
 *   <li>Advance {@link FixedStepSpringSolver} (fixed-step springs)</li>
 *   <li>Poll the (optional) base-pose callback, if registered</li>
 *   <li>For each registered {@link AnimationSource}:
 *       <ol>
 *         <li>{@code source.handleActions(snapshot)} — react to new events</li>
 *         <li>{@code source.update(frame)} — drive source lifecycle/state</li>
 *         <li>{@code source.sample()} — pull contribution</li>
 *         <li>Sanitize against NaN/∞ and valid flag</li>
 *         <li>Accumulate in {@link PoseAccumulator}</li>
 *       </ol>
 *   </li>
 * </ol>
 *
 * <p>Returns the {@link PoseAccumulator} for the renderer. The accumulator
 * reference is stable per engine (no per-frame allocation); contents are reset
 * at the start of each {@code updateFrame}.
 */
public class AnimationEngine {

    private final ActionEventQueue eventQueue = new ActionEventQueue();
    private final FixedStepSpringSolver solver = new FixedStepSpringSolver();

    private final List<AnimationSource> sources = new ArrayList<>();
    private final ActionSnapshot reusableSnapshot = new ActionSnapshot();
    private final PoseAccumulator accumulator = new PoseAccumulator();
    private final AnimationOutput baseOutput = new AnimationOutput();

    private BasePoseCallback basePoseCallback;
    private CrosshairPose fallbackBasePose = CrosshairPose.identity();
    private long lastUpdateFrameId;

    /**
     * Adds a source (null and duplicates are ignored) and lets it register its
     * spring channels with the solver.
     */
    public void addSource(AnimationSource source) {
        if (source == null || sources.contains(source)) return;
        sources.add(source);
        source.registerChannels(solver);
    }

    /** Optional callback that supplies the base pose each frame. */
    public void setBasePoseCallback(BasePoseCallback callback) {
        this.basePoseCallback = callback;
    }

    @FunctionalInterface
    public interface BasePoseCallback {
        /** Populate {@code out} from {@code frame}. Called once per updateFrame. */
        void extract(CrosshairFrameContext frame, AnimationOutput out);
    }

    /** Queue into which action events are fired. */
    public ActionEventQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * Collect a single frame. Returns the now-populated PoseAccumulator
     * (valid until the next updateFrame call). A repeated call with the same
     * frameId returns the accumulator unchanged.
     */
    public PoseAccumulator updateFrame(CrosshairFrameContext frame) {
        // The first frame whose id equals 0 is skipped here, because lastUpdateFrameId starts at 0
        // and resetAll sets it back to 0.
        if (frame.frameId() == lastUpdateFrameId) {
            XBobDebugLog.safetyFallback("JY1_DUPLICATE_UPDATE_BLOCKED", "frameId", frame.frameId());
            return accumulator;
        }
        lastUpdateFrameId = frame.frameId();

        // Cleared before any early exit below could leave the previous frame's sums in place.
        accumulator.reset();

        // ── Step 1 + 2: events → reusable snapshot ──
        eventQueue.dropStale(frame.timestampNanos());
        // The snapshot is reset before frameId and partialTick are set, because reset zeroes those
        // two fields.
        reusableSnapshot.reset();
        reusableSnapshot.frameId = frame.frameId();
        reusableSnapshot.partialTick = frame.partialTick();
        // The solver advances after events are consumed and before sources run, so every source
        // samples springs that have already been stepped this frame.
        eventQueue.consumeInto(reusableSnapshot);

        // ── Step 3: advance fixed-step solver ──
        solver.advance(frame.deltaSeconds());

        // ── Step 4: optional base-pose callback ──
        if (basePoseCallback != null) {
            // baseOutput is never reset here, so the callback must overwrite every field it needs,
            // otherwise values from earlier frames stay.
            basePoseCallback.extract(frame, baseOutput);
            // Cache the AnimationOutput view as a CrosshairPose.
            fallbackBasePose = new CrosshairPose(
                baseOutput.offsetX, baseOutput.offsetY,
                baseOutput.rotationDegrees,
                baseOutput.scaleX, baseOutput.scaleY);
        }

        // ── Step 5: per-source handleActions + update + sample + accumulate ──
        for (AnimationSource source : sources) {
            source.handleActions(reusableSnapshot);
            source.update(frame);

            AnimationOutput output = source.sample();
            // An invalid or non-finite output is left out entirely, so one bad source cannot
            // poison the shared sums.
            if (!output.valid || !isFinite(output)) {
                XBobDebugLog.safetyFallback(
                    "JY1_SOURCE_SANITIZED",
                    "sourceId", source.id(),
                    "frameId", frame.frameId());
                continue;  // skip this source's contribution
            }
            // The base output is added after all sources without the finite check, and when no
            // callback is set it stays at identity defaults.
            accumulator.accumulate(output);
        }

        // Base pose last.
        accumulator.accumulate(baseOutput);

        return accumulator;
    }

    /** Reset everything. Idempotent. */
    public void resetAll(ResetReason reason) {
        eventQueue.clear();
        // Only the solver accumulator is cleared here; registered channels remain registered.
        solver.resetAccumulator();
        for (AnimationSource source : sources) {
            source.reset(reason);
        }
        accumulator.reset();
        // Clearing the id allows the next updateFrame to run even when its frameId matches the one
        // seen before the reset.
        lastUpdateFrameId = 0L;
        XBobDebugLog.lifecycle("JY1_ENGINE_RESET", "reason", reason.name());
    }

    /**
     * Last base pose cached from the callback. Returns identity if no callback
     * has been registered.
     */
    public CrosshairPose getFallbackBasePose() {
        return fallbackBasePose;
    }

    /** Internal: NaN/∞ guard for source output. */
    private static boolean isFinite(AnimationOutput o) {
        return Float.isFinite(o.offsetX) && Float.isFinite(o.offsetY)
            && Float.isFinite(o.rotationDegrees)
            && Float.isFinite(o.scaleX) && Float.isFinite(o.scaleY);
    }
}
