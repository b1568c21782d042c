package torvador.xbob.action;

import torvador.xbob.animation.ActionSnapshot;
import torvador.xbob.debug.XBobDebugLog;
import torvador.xbob.frame.NanoTimeSource;

import net.minecraft.world.entity.Entity;

/**
 * Bounded merge-based queue for action events.
 *
 * Events (AIR_SWING, ENTITY_HIT, CRITICAL, etc.) are merged into flags and
 * counters, and consumed all at once via consumeInto().
 * Bus-sourced mining state is protected from polling-path writes
 * via the busMiningActive flag.
 */
public class ActionEventQueue {

    /**
     * Caps the merged air-swing count and is also the total-event count at which the overflow
     * warning fires once per clear.
     */
    public static final int MAX_CAPACITY = 64;

    public enum EventType {
        AIR_SWING, ENTITY_HIT, CRITICAL, MINING_TICK,
        BLOCK_DESTROYED, TAKEOFF, LANDING
    }

    // ==================== STATE FIELDS (mirrors ActionSnapshot) ====================

    private int airSwingCount;

    private boolean entityHit;
    private float entityHitDamage;

    private boolean critical;
    private float criticalMultiplier;
    private Object criticalTarget;

    private boolean blockDestroyed;

    private boolean takeoff;
    private boolean landing;
    private float landingStrength;

    private boolean blockPlaced;

    private boolean miningAttackHeld;
    private boolean miningTargetingBlock;
    private boolean miningDestroying;
    private boolean miningActuallyMining;
    private boolean busMiningActive;

    // ==================== DIAGNOSTICS ====================

    private int totalEventCount;
    private boolean overflowed;

    // ==================== SAFETY ====================

    private long lastActiveNanos;
    private final NanoTimeSource timeSource;

    // ==================== CONSTRUCTOR ====================

    public ActionEventQueue() {
        this(NanoTimeSource.system());
    }

    public ActionEventQueue(NanoTimeSource timeSource) {
        this.timeSource = timeSource;
        this.lastActiveNanos = timeSource.nanoTime();
    }

    // ==================== ENQUEUE ====================

    /**
     * Enqueues an air swing event. Increments count up to MAX_CAPACITY (safe cap).
     */
    public void enqueueAirSwing() {
        // Further swings past the cap are counted in totalEventCount but not in airSwingCount, so
        // the snapshot never sees more than 64.
        if (airSwingCount < MAX_CAPACITY) {
            airSwingCount++;
        }
        totalEventCount++;
        checkOverflow();
        lastActiveNanos = timeSource.nanoTime();
    }

    /**
     * Enqueues an entity-hit event. Keeps the max damage if multiple hits occur
     * before the queue is consumed.
     */
    public void enqueueEntityHit(float damage) {
        this.entityHit = true;
        // Keeps the strongest hit: hits of 3.0 then 1.5 before a consume leave 4 at 3.0, not the
        // sum 4.5.
        this.entityHitDamage = Math.max(this.entityHitDamage, damage);
        totalEventCount++;
        checkOverflow();
        lastActiveNanos = timeSource.nanoTime();
    }

    /**
     * Enqueues a critical event. Keeps the latest multiplier and target.
     */
    public void enqueueCritical(float multiplier, Object target) {
        this.critical = true;
        // Unlike hit damage, a later critical overwrites the earlier multiplier and target.
        this.criticalMultiplier = multiplier;
        this.criticalTarget = target;
        totalEventCount++;
        checkOverflow();
        lastActiveNanos = timeSource.nanoTime();
    }

    /**
     * Enqueues a block-destroyed event.
     */
    public void enqueueBlockDestroyed() {
        this.blockDestroyed = true;
        totalEventCount++;
        checkOverflow();
        lastActiveNanos = timeSource.nanoTime();
    }

    /**
     * Enqueues a takeoff event.
     */
    public void enqueueTakeoff(float strength) {
        // The strength argument is dropped; only the flag reaches the snapshot.
        this.takeoff = true;
        totalEventCount++;
        checkOverflow();
        lastActiveNanos = timeSource.nanoTime();
    }

    /**
     * Enqueues a landing event. Keeps max strength.
     */
    public void enqueueLanding(float strength) {
        this.landing = true;
        this.landingStrength = Math.max(this.landingStrength, strength);
        totalEventCount++;
        checkOverflow();
        lastActiveNanos = timeSource.nanoTime();
    }

    /**
     * Enqueues a block-placed event.
     */
    public void enqueueBlockPlaced() {
        this.blockPlaced = true;
        totalEventCount++;
        checkOverflow();
        lastActiveNanos = timeSource.nanoTime();
    }

    /**
     * Sets mining state directly from a bus handler. These calls bypass the
     * normal enqueue path and directly update the mining fields. A bus-sourced
     * true for actuallyMining sets busMiningActive, protecting it from
     * polling-path normalization until cleared.
     */
    public void setMiningFromBus(boolean attackHeld, boolean targetingBlock,
                                  boolean destroying, boolean actuallyMining) {
        // Every bus call rewrites the guard, so a bus report of no mining releases the polling
        // path again.
        this.busMiningActive = actuallyMining;
        this.miningAttackHeld = attackHeld;
        this.miningTargetingBlock = targetingBlock;
        this.miningDestroying = destroying;
        this.miningActuallyMining = actuallyMining;
    }

    /**
     * Sets mining state from the polling path. While busMiningActive is set,
     * calls that report no actual mining are ignored so they cannot overwrite
     * bus-sourced mining state.
     */
    public void setMiningState(boolean attackHeld, boolean targetingBlock,
                                boolean destroying, boolean actuallyMining) {
        // A polling report that mining is active still goes through, so only the downgrade to
        // not-mining is blocked.
        if (this.busMiningActive && !actuallyMining) {
            return; // Don't normalize away bus-sourced mining
        }
        this.miningAttackHeld = attackHeld;
        this.miningTargetingBlock = targetingBlock;
        this.miningDestroying = destroying;
        this.miningActuallyMining = actuallyMining;
    }

    // ==================== CONSUME ====================

    /**
     * Consumes all queued events into the given snapshot.
     * After consuming, the queue is cleared.
     *
     * @param snapshot The ActionSnapshot to populate.
     */
    public void consumeInto(ActionSnapshot snapshot) {
        snapshot.airSwingTriggerCount = this.airSwingCount;
        // Must follow the count assignment, since the derived air-swing state is computed from it.
        snapshot.deriveAirSwing();
        snapshot.entityHitTriggered = this.entityHit;
        snapshot.entityHitDamage = this.entityHitDamage;
        snapshot.criticalTriggered = this.critical;
        snapshot.criticalMultiplier = this.criticalMultiplier;
        // The target is stored as Object but cast here, so a non-Entity target would throw
        // ClassCastException at consume time.
        snapshot.criticalTarget = (Entity) this.criticalTarget;
        snapshot.blockDestroyedTriggered = this.blockDestroyed;
        snapshot.blockPlacedTriggered = this.blockPlaced;

        // Mining state from bus/polling path
        snapshot.attackHeld = this.miningAttackHeld;
        snapshot.targetingBlock = this.miningTargetingBlock;
        snapshot.destroying = this.miningDestroying;
        snapshot.actuallyMining = this.miningActuallyMining;

        snapshot.takeoffTriggered = this.takeoff;
        snapshot.landingTriggered = this.landing;
        snapshot.landingStrength = this.landingStrength;

        // Clear all events after consuming
        clear();
    }

    // ==================== SAFETY ====================

    /**
     * Safety fallback: drops stale swing, hit, critical and block-destroyed
     * events if nothing has been enqueued for &gt;250ms.
     *
     * @param nowNanos Current nanosecond timestamp from NanoTimeSource.
     */
    public void dropStale(long nowNanos) {
        // Integer division truncates: 250.9 ms of idle time becomes 250 and does not yet count as
        // stale.
        long elapsedMs = (nowNanos - lastActiveNanos) / 1_000_000L;
        if (elapsedMs > 250) {
            // Only logs when something is actually dropped; the reset below runs on every stale
            // call either way.
            if (airSwingCount > 0 || entityHit || critical || blockDestroyed) {
                XBobDebugLog.safetyFallback(
                        "STALE_ACTION_DROPPED",
                        "elapsedMs", elapsedMs,
                        "airSwing", airSwingCount,
                        "hit", entityHit,
                        "crit", critical,
                        "blockDestroyed", blockDestroyed
                );
            }
            // Takeoff, landing, block-placed and mining state are left untouched so they survive
            // idle periods until consumed.
            this.airSwingCount = 0;
            this.entityHit = false;
            this.entityHitDamage = 0.0f;
            this.critical = false;
            // Resets to 1.0, the neutral multiplier, rather than 0.
            this.criticalMultiplier = 1.0f;
            this.criticalTarget = null;
            this.blockDestroyed = false;
        }
    }

    public void clear() {
        this.airSwingCount = 0;
        this.entityHit = false;
        this.entityHitDamage = 0.0f;
        this.critical = false;
        this.criticalMultiplier = 1.0f;
        this.criticalTarget = null;
        this.blockDestroyed = false;
        this.blockPlaced = false;
        this.takeoff = false;
        this.landing = false;
        this.landingStrength = 0.0f;
        this.miningAttackHeld = false;
        this.miningTargetingBlock = false;
        this.miningDestroying = false;
        this.miningActuallyMining = false;
        this.busMiningActive = false;
        this.totalEventCount = 0;
        this.overflowed = false;
    }

    // ==================== QUERY ====================

    public boolean hasEvents() {
        // Block-placed and mining state do not count as pending events here.
        return airSwingCount > 0 || entityHit || critical || blockDestroyed || takeoff || landing;
    }

    // ==================== INTERNAL ====================

    private void checkOverflow() {
        // The overflowed flag limits the log to one entry until clear() resets both it and the
        // counter.
        if (this.totalEventCount >= MAX_CAPACITY && !this.overflowed) {
            this.overflowed = true;
            XBobDebugLog.safetyFallback(
                    "JY1_ACTION_QUEUE_OVERFLOW",
                    "totalEvents", this.totalEventCount,
                    "note", "Safe merge applied \u2014 oldest events dropped"
            );
        }
    }
}
