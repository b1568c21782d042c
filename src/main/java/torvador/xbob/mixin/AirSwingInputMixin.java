/*
 * Hooks the head of Minecraft.startAttack to log why each attack press is or is not treated as a
 * swing into air, and forwards only swings that hit nothing to PlayerBus.onAirSwing. The hook
 * never cancels, so vanilla attack handling still runs afterward. A static counter batches presses
 * suppressed by block breaking into periodic summaries instead of logging each one separately.
 */
package torvador.xbob.mixin;

import torvador.xbob.debug.XBobDebugLog;
import torvador.xbob.game.api.bus.PlayerBus;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public class AirSwingInputMixin {
    /**
     * Shadows Minecraft's own hitResult field, which the checks below read directly.
     */
    @Shadow public HitResult hitResult;

    /** Счётчик suppressed_destroying для агрегации в сводке. */
    private static int suppressedByDestroyingCount = 0;
    /**
     * Starting at zero means the first suppressed press reports at once; after that a summary
     * comes at most once per 2000 ms, and only when a suppressed press arrives.
     */
    private static long lastSuppressedReportMs = 0;

    /** HEAD startAttack: взмах в воздух передаётся в PlayerBus только при промахе и без разрушения блока. */
    @Inject(method = "startAttack", at = @At("HEAD"))
    private void onStartAttack(CallbackInfoReturnable<Boolean> cir) {
        Minecraft self = (Minecraft)(Object)this;

        // Проверка окружения: player, level, gameMode
        boolean playerOk = self.player != null;
        boolean levelOk = self.level != null;
        boolean gameModeOk = self.gameMode != null;
        boolean envValid = playerOk && levelOk && gameModeOk;

        String hitResultType = "n/a";
        boolean isDestroying = false;
        boolean attackHeld = false;

        if (envValid) {
            hitResultType = hitResult != null ? hitResult.getType().name() : "null";
            isDestroying = self.gameMode.isDestroying();
            attackHeld = self.options.keyAttack.isDown();
        }

        // Диагностика результата обработки ввода.
        String result;
        // The label tests a null hitResult before destroying, while the exits below test
        // destroying first; neither case posts a swing either way.
        if (!envValid) {
            result = "SUPPRESSED_INVALID";
        } else if (hitResult == null) {
            result = "SUPPRESSED_INVALID";
        } else if (isDestroying) {
            result = "SUPPRESSED_DESTROYING";
            // Агрегируем: вместо каждого suppressed_destroying — раз в 2 сек сводка.
            suppressedByDestroyingCount++;
            long now = System.currentTimeMillis();
            if (now - lastSuppressedReportMs >= 2000 && suppressedByDestroyingCount > 0) {
                XBobDebugLog.airSwing("suppressed_summary",
                    "count", suppressedByDestroyingCount,
                    "periodSec", (now - lastSuppressedReportMs) / 1000);
                suppressedByDestroyingCount = 0;
                lastSuppressedReportMs = now;
            }
        } else if (hitResult.getType() != HitResult.Type.MISS) {
            result = "SUPPRESSED_NOT_MISS";
        } else {
            result = "ENQUEUED";
        }

        // Logged on every call, including invalid environments, before any early return.
        XBobDebugLog.airSwing("input_diag",
            "result", result,
            "hitResult", hitResultType,
            "envValid", envValid,
            "playerOk", playerOk,
            "levelOk", levelOk,
            "gameModeOk", gameModeOk,
            "isDestroying", isDestroying,
            "attackHeld", attackHeld);

        // Если окружение невалидно — выходим
        if (!envValid) {
            return;
        }

        // Не передаём взмах, если сейчас идёт ломание блока.
        if (isDestroying) {
            return;
        }

        // Без результата прицеливания ничего не делаем.
        if (hitResult == null) {
            return;
        }

        // Only a MISS result reaches the bus, matching the ENQUEUED label above.
        if (hitResult.getType() == HitResult.Type.MISS) {
            PlayerBus.onAirSwing();
        }
    }

}
