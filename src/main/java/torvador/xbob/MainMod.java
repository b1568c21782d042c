/*
 * Connects the game's player and crosshair hooks to the animation controller's event queue. The
 * constructor loads config, starts the debug log from it, and registers PlayerBus listeners that
 * feed attacks, swings, block events and mining into the queue; mining callbacks also feed the
 * mining tracker. On each crosshair Pre, once per dirty client tick, it polls the jump and mining
 * trackers and queues takeoff and landing. It then passes on the mining snapshot and has the
 * controller render. Leaving a world resets the render handler, the controller, the clock and both
 * trackers.
 */
package torvador.xbob;

import torvador.xbob.action.ActionEventQueue;
import torvador.xbob.animation.ResetReason;
import torvador.xbob.controller.CrosshairClientController;
import torvador.xbob.debug.XBobDebugLog;
import torvador.xbob.game.api.Config;
import torvador.xbob.game.api.Player;
import torvador.xbob.game.api.bus.CrosshairRenderHandler;
import torvador.xbob.game.api.bus.GuiBus;
import torvador.xbob.game.api.bus.PlayerBus;
import torvador.xbob.game.api.math.MatrixStack;
import torvador.xbob.input.JumpStateTracker;
import torvador.xbob.input.MiningStateTracker;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side wiring, built once by {@link JellyY3Mod} on a client: config and debug log, the
 * PlayerBus and GuiBus listeners, the per-tick input trackers and the world-leave reset.
 */
public class MainMod {

    private final CrosshairClientController controller;
    private final ActionEventQueue queue;
    /**
     * Both trackers live for the whole session and are cleared only by onWorldLeave.
     */
    private final JumpStateTracker jumpTracker = new JumpStateTracker();
    private final MiningStateTracker miningTracker = new MiningStateTracker();

    public MainMod(CrosshairClientController controller) {
        this.controller = controller;
        this.queue = controller.getEventQueue();

        // Config is loaded before the debug log starts, since init reads its two flags, and before
        // the controller is told the config changed.
        Config.load();
        XBobDebugLog.init(Config.check("debug_log"), Config.check("debug_log_verbose"));
        controller.onConfigChanged();

        PlayerBus.registerAttack(queue::enqueueEntityHit);
        PlayerBus.registerCriticalAttack(crit -> queue.enqueueCritical(crit.multiplier, crit.target));
        PlayerBus.registerAirSwing(queue::enqueueAirSwing);
        PlayerBus.registerBlockPlaced(queue::enqueueBlockPlaced);
        PlayerBus.registerBlockDestroyed(() -> {
            miningTracker.onMixinBlockDestroyed();
            queue.enqueueBlockDestroyed();
        });
        // Mining start and every mining tick both report all four mining flags as true; only the
        // stop callback clears them.
        PlayerBus.registerMiningStart(() -> {
            miningTracker.onMixinMiningStart();
            queue.setMiningFromBus(true, true, true, true);
        });
        PlayerBus.registerMiningTick(progress -> {
            miningTracker.onMixinMiningTick();
            queue.setMiningFromBus(true, true, true, true);
        });
        PlayerBus.registerMiningStop(() -> {
            miningTracker.onMixinMiningStop();
            queue.setMiningFromBus(false, false, false, false);
        });

        // The partial tick handed over by GuiBus is dropped here; only the matrix stack is passed
        // on.
        GuiBus.registerPre((mat, partialTick) -> onCrosshairPre(mat));
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> onWorldLeave());
    }

    /**
     * The trackers are polled once per client tick, on the first frame after it; the mining
     * snapshot is handed on every frame because consumeInto clears it.
     */
    private void onCrosshairPre(MatrixStack mat) {
        if (Player.takeStateDirty()) {
            jumpTracker.update();
            miningTracker.update();
            if (jumpTracker.consumeTakeoffEvent()) {
                // A takeoff is always queued at full strength 1.0, while a landing carries the
                // strength measured by the jump tracker.
                queue.enqueueTakeoff(1.0f);
            }
            if (jumpTracker.consumeLandingEvent()) {
                queue.enqueueLanding(jumpTracker.getLandingStrength());
            }
        }
        MiningStateTracker.ActionSnapshot mining = miningTracker.getSnapshot();
        queue.setMiningState(mining.attackHeld, mining.targetingBlock, mining.destroying, mining.actuallyMining);

        Window window = Minecraft.getInstance().getWindow();
        controller.onRenderFrame(mat, CrosshairRenderHandler.getLatestFrameContext(),
                window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    private void onWorldLeave() {
        CrosshairRenderHandler.onWorldLeave();
        // The render handler is notified before the controller reset, and the clock is reset after
        // it. Both trackers are then cleared, so the next world starts without jump or mining
        // state from this one.
        controller.reset(ResetReason.WORLD_LEAVE);
        CrosshairRenderHandler.resetClock();
        jumpTracker.reset();
        miningTracker.reset();
    }
}
