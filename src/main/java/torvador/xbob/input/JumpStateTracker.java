/*
 * Polls the local player to detect takeoff and landing edges. It records their timestamps and a
 * landing strength, and exposes each edge as a one-shot flag read by the consume methods. update
 * must run repeatedly because each call compares against the ground state saved by the previous
 * one.
 */
package torvador.xbob.input;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public class JumpStateTracker {
    private boolean wasOnGround = true;
    private boolean airborne = false;
    private long takeoffStart = 0;
    private long landingStart = 0;
    private double lastAirborneYVel = 0.0;
    private float landingStrength = 0.65f;
    private boolean takeoffReady = false;
    private boolean landingReady = false;

    public void update() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no usable player, the flags are reset, but timestamps and landingStrength keep
        // their last values.
        if (player == null || player.isRemoved()) {
            wasOnGround = true;
            airborne = false;
            takeoffReady = false;
            landingReady = false;
            return;
        }

        boolean onGround = player.onGround();
        double yVel = player.getDeltaMovement().y;
        // A takeoff needs a ground-to-air change with upward speed above 0.08. Riding, flying,
        // swimming and being in water are excluded.
        boolean validTakeoff = wasOnGround && !onGround && yVel > 0.08
                && !player.isPassenger()
                && !player.getAbilities().flying
                && !player.isSwimming()
                && !player.isInWater();

        if (validTakeoff) {
            airborne = true;
            takeoffStart = System.currentTimeMillis();
            takeoffReady = true;
        }

        // Only a landing after a valid takeoff counts. Walking off a ledge never sets airborne, so
        // it produces no landing event.
        if (!wasOnGround && onGround && airborne) {
            airborne = false;
            landingStart = System.currentTimeMillis();
            // A fall speed of -0.4 gives impact 0.5 and strength 0.825. A speed of -0.8 or faster
            // clamps to 1.0. Any upward value gives 0.65.
            float impact = (float) Math.max(0.0, Math.min(1.0, -lastAirborneYVel / 0.8));
            landingStrength = 0.65f + impact * 0.35f;
            landingReady = true;
        }

        // Saved only while in the air, so at touchdown this holds the last airborne velocity
        // rather than the grounded one.
        if (!onGround) {
            lastAirborneYVel = yVel;
        }
        wasOnGround = onGround;
    }

    public boolean consumeTakeoffEvent() {
        if (takeoffReady) {
            takeoffReady = false;
            return true;
        }
        return false;
    }

    public boolean consumeLandingEvent() {
        if (landingReady) {
            landingReady = false;
            return true;
        }
        return false;
    }

    public boolean isAirborne() {
        return airborne;
    }

    public long getTakeoffStart() {
        return takeoffStart;
    }

    public long getLandingStart() {
        return landingStart;
    }

    public float getLandingStrength() {
        return landingStrength;
    }

    public double getLastAirborneYVel() {
        return lastAirborneYVel;
    }

    /**
     * landingStrength and lastAirborneYVel are left unchanged here.
     */
    public void reset() {
        wasOnGround = true;
        airborne = false;
        takeoffStart = 0;
        landingStart = 0;
        takeoffReady = false;
        landingReady = false;
    }
}
