package torvador.xbob.mixin;

import torvador.xbob.game.api.bus.PlayerBus;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports the game's block-mining calls to PlayerBus. Never cancels, so the game's own handling
 * always proceeds.
 */
@Mixin(MultiPlayerGameMode.class)
public class MiningInputMixin {
    /**
     * Read at HEAD, so the tick reports the progress from before this call updates it.
     */
    @Shadow private float destroyProgress;

    /**
     * HEAD runs before any early return in the game's method, so every call is reported.
     */
    @Inject(method = "startDestroyBlock", at = @At("HEAD"))
    private void onStartDestroyBlock(CallbackInfoReturnable<Boolean> cir) {
        PlayerBus.onMiningStart();
    }

    @Inject(method = "continueDestroyBlock", at = @At("HEAD"))
    private void onContinueDestroyBlock(CallbackInfoReturnable<Boolean> cir) {
        // Fires on every call while a block is held, not only when progress changes.
        PlayerBus.onMiningTick(destroyProgress);
    }

    @Inject(method = "stopDestroyBlock", at = @At("HEAD"))
    private void onStopDestroyBlock(CallbackInfo ci) {
        PlayerBus.onMiningStop();
    }

    /** Only a destroy that the game reports as done counts as a block break. */
    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void onDestroyBlock(CallbackInfoReturnable<Boolean> cir) {
        // Read at RETURN, so it sees the game's own result.
        if (cir.getReturnValue()) {
            PlayerBus.onBlockDestroyed();
        }
    }
}
