package torvador.xbob.controller;

import torvador.xbob.action.ActionEventQueue;
import torvador.xbob.animation.AnimationEngine;
import torvador.xbob.animation.PoseAccumulator;
import torvador.xbob.animation.ResetReason;
import torvador.xbob.animation.airswing.AirSwingAnimationSource;
import torvador.xbob.animation.base.BasePoseExtractor;
import torvador.xbob.animation.blockpulse.BlockBreakPulseAnimationSource;
import torvador.xbob.animation.critical.CriticalAnimationSource;
import torvador.xbob.animation.hit.HitAnimationSource;
import torvador.xbob.animation.jumplanding.JumpLandingAnimationSource;
import torvador.xbob.animation.mining.MiningAnimationSource;
import torvador.xbob.frame.CrosshairFrameContext;
import torvador.xbob.game.api.Config;
import torvador.xbob.game.api.math.MatrixStack;
import torvador.xbob.render.CrosshairRenderPipeline;

/**
 * Client-side controller.
 * Owns the {@link AnimationEngine}, the {@link BasePoseExtractor},
 * all animation sources, and the per-frame orchestration logic.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>Constructor: engine + sources wired.</li>
 *   <li>Per frame: {@link #onRenderFrame}.</li>
 *   <li>Reset: {@link #reset}.</li>
 * </ol>
 *
 * <h3>Rules</h3>
 * <ul>
 *   <li>No Minecraft or Neo imports.</li>
 *   <li>Render logic lives in {@link CrosshairRenderPipeline};
 *       this class only orchestrates.</li>
 * </ul>
 */
public class CrosshairClientController {

    private final AnimationEngine engine;
    private final BasePoseExtractor basePoseExtractor;
    private final AirSwingAnimationSource airSwingSource;
    private final MiningAnimationSource miningSource;
    private final CriticalAnimationSource criticalSource;
    private final HitAnimationSource hitSource;
    private final JumpLandingAnimationSource jumpLandingSource;
    private final BlockBreakPulseAnimationSource blockBreakPulseSource;

    /** Config-cached debug flags (refreshed when onConfigChanged is called). */
    private boolean debugLogEnabled;
    @SuppressWarnings("unused")
    private boolean debugLogVerbose;

    public CrosshairClientController() {
        this.engine = new AnimationEngine();
        this.basePoseExtractor = new BasePoseExtractor();
        // The extractor is handed to the engine as its base-pose callback before any source is
        // registered, so it is in place before the first frame.
        this.engine.setBasePoseCallback(basePoseExtractor);
        this.airSwingSource = new AirSwingAnimationSource();
        this.miningSource = new MiningAnimationSource();
        this.criticalSource = new CriticalAnimationSource();
        this.hitSource = new HitAnimationSource();
        this.jumpLandingSource = new JumpLandingAnimationSource();
        this.blockBreakPulseSource = new BlockBreakPulseAnimationSource();
        // Sources are registered in this fixed order; any order-dependent blending in the engine
        // follows it.
        engine.addSource(airSwingSource);
        engine.addSource(miningSource);
        engine.addSource(criticalSource);
        engine.addSource(hitSource);
        engine.addSource(jumpLandingSource);
        engine.addSource(blockBreakPulseSource);
    }

    /**
     * Central per-frame entry point.
     *
     * <p>Flow:</p>
     * <ol>
     *   <li>engine.updateFrame: produces the accumulated pose</li>
     *   <li>CrosshairRenderPipeline: applies the pose for rendering</li>
     * </ol>
     *
     * @param mat          game-supplied MatrixStack for scaled rendering
     * @param frame        current frame context
     * @param screenWidth  screen width in scaled pixels
     * @param screenHeight screen height in scaled pixels
     */
    public void onRenderFrame(MatrixStack mat, CrosshairFrameContext frame,
                               int screenWidth, int screenHeight) {
        // A null frame skips both the engine update and the render, so nothing is drawn and no
        // animation state advances that frame.
        if (frame == null) return;

        // The pose is computed before rendering so the pipeline always applies this frame's
        // accumulated result.
        PoseAccumulator accumulated = engine.updateFrame(frame);
        CrosshairRenderPipeline.apply(mat, accumulated, screenWidth, screenHeight);
    }

    // ---- Access to sub-components ----

    public ActionEventQueue getEventQueue() { return engine.getEventQueue(); }
    /**
     * The getters return the live instances the engine holds, so callers mutate shared state.
     */
    public AirSwingAnimationSource getAirSwingSource() { return airSwingSource; }
    public MiningAnimationSource getMiningSource() { return miningSource; }
    public CriticalAnimationSource getCriticalSource() { return criticalSource; }
    public HitAnimationSource getHitSource() { return hitSource; }
    public JumpLandingAnimationSource getJumpLandingSource() { return jumpLandingSource; }
    public BlockBreakPulseAnimationSource getBlockBreakPulseSource() { return blockBreakPulseSource; }
    public AnimationEngine getEngine() { return engine; }

    /**
     * Resets all per-session state.
     *
     * @param reason Diagnostic reason for the reset.
     */
    public void reset(ResetReason reason) {
        // Only the engine is reset here; the debug flags cached by onConfigChanged keep their
        // values.
        engine.resetAll(reason);
    }

    /** Cache config values that should not be queried per frame. */
    public void onConfigChanged() {
        // Flags are read here rather than per frame; they stay false until this method is first
        // called.
        debugLogEnabled = Config.check("debug_log");
        debugLogVerbose = Config.check("debug_log_verbose");
    }
}
