/*
 * Client-side subscriber that calls Player.markStateDirty after each client-side player tick and
 * whenever the local player's equipment changes.
 */
package torvador.xbob.game.api.bus;

import torvador.xbob.game.api.Player;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "xbob", value = Dist.CLIENT)
public class AnimationEventHandler {
    
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Checking the level keeps ticks that run on the server side from calling markStateDirty.
        if (event.getEntity().level().isClientSide) {
            Player.markStateDirty();
        }
    }
    
    @SubscribeEvent
    public static void onEquipmentChanged(LivingEquipmentChangeEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The equipment event fires for any living entity, so only the local player's changes on
        // the client count.
        if (event.getEntity() == mc.player && event.getEntity().level().isClientSide) {
            Player.markStateDirty();
        }
    }
}
