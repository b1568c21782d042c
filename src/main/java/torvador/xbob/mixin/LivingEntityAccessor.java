/*
 * Mixin accessor: casting a LivingEntity to this interface lets mod code call its private
 * isDamageSourceBlocked for a given damage source.
 */
package torvador.xbob.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to the private LivingEntity#isDamageSourceBlocked. */
@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    @Invoker("isDamageSourceBlocked")
    boolean xbob$isDamageSourceBlocked(DamageSource source);
}
