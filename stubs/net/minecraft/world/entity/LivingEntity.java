// Stand-in for the game's LivingEntity: health and invulnerability.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float health = 20.0f;
    public boolean invulnerable;

    public LivingEntity(Level level) {
        super(level);
    }

    /**
     * The source is ignored here, unlike in the game.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return invulnerable || isRemoved();
    }

    public boolean isDeadOrDying() {
        return health <= 0.0f;
    }
}
