package torvador.xbob.animation;

import torvador.xbob.game.api.Player;

import net.minecraft.world.entity.Entity;

/**
 * Mutable snapshot of the current game action state for one frame.
 *
 * <p>Populated once per {@code AnimationEngine.updateFrame()}, immediately BEFORE
 * {@link AnimationSource#handleActions(ActionSnapshot)} is called. All fields are
 * mutable and the instance is reused across frames.
 */
public class ActionSnapshot {

    // ── Air swing ──
    /** Number of swing triggers this frame. */
    public int airSwingTriggerCount;
    /** True if at least one air swing triggered this frame (see {@link #deriveAirSwing()}). */
    public boolean airSwingTriggered;

    // ── Hit triggers ──
    public boolean entityHitTriggered;
    /**
     * Only meaningful when entityHitTriggered is true; reset sets it back to 0.
     */
    public float entityHitDamage;
    public boolean criticalTriggered;
    /**
     * Reset value is 1.0, a neutral multiplier, not 0.
     */
    public float criticalMultiplier;
    /**
     * Cleared to null by reset so the entity is not kept between frames.
     */
    public Entity criticalTarget;

    // ── Held state ──
    /** Is the attack key held this frame? */
    public boolean attackHeld;
    /** Is the player targeting a block? */
    public boolean targetingBlock;
    /** Is the player actively destroying a block? */
    public boolean destroying;
    /** Is the player actually mining? */
    public boolean actuallyMining;

    // ── Block one-shots ──
    public boolean blockDestroyedTriggered;
    public boolean blockPlacedTriggered;

    // ── Movement transitions ──
    /** Player left the ground this frame. */
    public boolean takeoffTriggered;
    /** Player landed this frame. */
    public boolean landingTriggered;
    /** Landing strength, 0 if no landing. */
    public float landingStrength;

    // ── Player state ──
    /** Is the player crouching? */
    public boolean crouching;

    // ── Item-use state ──
    /** Is the player actively using an item? */
    public boolean usingItem;
    /** Item-use progress. */
    public float itemUseProgress;
    /** Type of the item in use; {@code null} after reset. */
    public Player.ItemType usingItemType;

    // ── Context ──
    public float partialTick;
    public long frameId;

    /**
     * The instance is reused, so every field, including frameId and partialTick, must be restored
     * here or stale triggers would fire again next frame.
     */
    public void reset() {
        airSwingTriggerCount = 0;
        airSwingTriggered = false;
        entityHitTriggered = false;
        entityHitDamage = 0f;
        criticalTriggered = false;
        criticalMultiplier = 1.0f;
        criticalTarget = null;
        attackHeld = false;
        targetingBlock = false;
        destroying = false;
        actuallyMining = false;
        blockDestroyedTriggered = false;
        blockPlacedTriggered = false;
        takeoffTriggered = false;
        landingTriggered = false;
        landingStrength = 0f;
        crouching = false;
        usingItem = false;
        itemUseProgress = 0f;
        usingItemType = null;
        partialTick = 0f;
        frameId = 0L;
    }

    /**
     * Must run after airSwingTriggerCount is filled; the flag is not kept in sync by itself.
     */
    public void deriveAirSwing() {
        airSwingTriggered = airSwingTriggerCount > 0;
    }

    @Override
    public String toString() {
        return String.format("ActionSnap[f=%d airSwing=%d hit=%s crit=%s mine=%s takeoff=%s land=%s]",
            frameId, airSwingTriggerCount, entityHitTriggered, criticalTriggered, actuallyMining,
            takeoffTriggered, landingTriggered);
    }
}
