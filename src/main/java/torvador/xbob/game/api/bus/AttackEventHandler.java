/*
 * Turns client-side damage and critical-hit events caused by the local player into PlayerBus
 * calls. Incoming damage is kept only when the local player caused it and the target is vulnerable
 * and alive. The amount is then replaced or zeroed before it goes to PlayerBus.onAttack. Critical
 * hits pass their multiplier and target straight to PlayerBus.onCriticalAttack. The blocked check
 * goes through a mixin accessor. If that call throws, it logs one warning and counts the hit as
 * not blocked.
 */
package torvador.xbob.game.api.bus;

import torvador.xbob.game.api.Logger;
import torvador.xbob.mixin.LivingEntityAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

@EventBusSubscriber(modid = "xbob", value = Dist.CLIENT)
public class AttackEventHandler {
    /**
     * Set on the first failed blocked check so the warning is logged once per run.
     */
    private static boolean warnedBlockedCheckFailure;
    
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        
        if (mc.player == null || !event.getEntity().level().isClientSide) {
            return;
        }

        DamageSource source = event.getSource();
        
        if (source.getEntity() != mc.player) {
            return;
        }

        if (event.getEntity().isInvulnerableTo(source) || event.getEntity().isDeadOrDying()) {
            return;
        }

        // When the direct entity differs from the causing entity, such as a projectile the player
        // fired, a fixed 1.0 replaces the event amount.
        float damage = (source.getDirectEntity() == source.getEntity()) ? event.getAmount() : 1.0f;
        
        // A blocked hit still notifies listeners but with zero damage, for example 6.0 * 0 = 0.
        float finalDamage = damage * (isDamageSourceBlockedSafely(event, source) ? 0 : 1);

        PlayerBus.onAttack(finalDamage);
    }
    
    @SubscribeEvent
    public static void onCriticalHit(CriticalHitEvent event) {
        Minecraft mc = Minecraft.getInstance();
        
        if (mc.player == null || event.getEntity() != mc.player) {
            return;
        }

        if (event.isCriticalHit()) {
            PlayerBus.onCriticalAttack(event.getDamageMultiplier(), event.getTarget());
        }
    }
    
    /**
     * Any Throwable from the accessor, including a ClassCastException or a linkage error, yields
     * false rather than breaking damage handling.
     */
    private static boolean isDamageSourceBlockedSafely(LivingIncomingDamageEvent event, DamageSource source) {
        try {
            return ((LivingEntityAccessor) event.getEntity()).xbob$isDamageSourceBlocked(source);
        } catch (Throwable throwable) {
            if (!warnedBlockedCheckFailure) {
                warnedBlockedCheckFailure = true;
                Logger.LOGGER.warn("Crosshair Bobbing could not check blocked damage; attack animation will ignore blocked-state until restart.", throwable);
            }
            return false;
        }
    }
}
