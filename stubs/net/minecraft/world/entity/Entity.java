// Stand-in for the game's Entity: its level, ground state, velocity and walk distance, set by the host.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Level level;
    /**
     * This starts true here. In the game's Entity, onGround starts false until movement sets it.
     */
    private boolean onGround = true;
    private Vec3 deltaMovement = Vec3.ZERO;
    public boolean removed, passenger, swimming, inWater;
    public float walkDist;
    public float walkDistO;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public boolean isPassenger() {
        return passenger;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isInWater() {
        return inWater;
    }
}
