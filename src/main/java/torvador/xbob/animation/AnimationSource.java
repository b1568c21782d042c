package torvador.xbob.animation;

import torvador.xbob.frame.CrosshairFrameContext;
import torvador.xbob.physics.FixedStepSpringSolver;

/**
 * Headless animation source contract.
 *
 * <p>Lifecycle (called every frame, in this order, by {@link AnimationEngine}):
 * <ol>
 *   <li>{@link #handleActions(ActionSnapshot)} — react to new events.</li>
 *   <li>{@link #update(CrosshairFrameContext)} — advance per-source state (not the
 *       solver — the engine advances the solver once before iterating sources).</li>
 *   <li>{@link #sample()} — return the current output.</li>
 * </ol>
 */
public interface AnimationSource {

    /** Human-readable identifier (logging, debugging, safe-fallback diagnostics). */
    String id();

    /** React to events in the current frame's snapshot. */
    void handleActions(ActionSnapshot actions);

    /** Advance internal state. Called BEFORE {@link #sample()} each frame. */
    void update(CrosshairFrameContext frame);

    /** Returns the current output of this source. */
    AnimationOutput sample();

    /** True iff the source contributes to the next frame's pose. */
    boolean isActive();

    /** Reset all internal state to rest. */
    void reset(ResetReason reason);

    /**
     * Register this source's spring channels with the solver. Default no-op.
     * Called once per source from {@link AnimationEngine#addSource}.
     */
    default void registerChannels(FixedStepSpringSolver solver) {
        // sources that own springs override this
    }
}
