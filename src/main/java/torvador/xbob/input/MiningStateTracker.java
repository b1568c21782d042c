/*
 * Tracks whether the local player is breaking a block by combining a per-call poll of client state
 * with timestamps pushed in by mixin hooks, and exposes a state, a visual weight and a running
 * phase for animation. Mixin hooks call onMixinMiningStart or onMixinMiningTick to stamp times and
 * latch the session. Each update() call refreshes the shared snapshot, drives the five-state
 * machine from it, then advances the phase. EXITING is left only by renewed mining, a reacquire,
 * an external finishExit() call or reset(), which returns everything to IDLE.
 */
package torvador.xbob.input;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Глобальный трекер состояния манипуляций (ломка блоков).
 * State machine: ACTIVE → grace → EXITING.
 */
public class MiningStateTracker {

    /**
     * Only ACTIVE counts as mining; TARGET_LOST_GRACE and REACQUIRING keep the phase advancing at
     * lower speeds, while IDLE and EXITING freeze it.
     */
    public enum State {
        IDLE,
        ACTIVE,
        TARGET_LOST_GRACE,
        REACQUIRING,
        EXITING
    }

    /** Hard-sync снэпшот из реального игрового состояния (источник правды). */
    public static class ActionSnapshot {
        /**
         * Rebuilt in place on every update(), and getSnapshot() returns this same instance, so
         * readers see the latest refresh; every field falls to false when there is no player.
         */
        public boolean attackHeld;
        public boolean targetingBlock;
        public boolean destroying;
        public boolean actuallyMining;
        public boolean reacquireCandidate;
        public boolean reacquireEligible;
        public boolean destructionConfirmed;
        public boolean recentMixinHint;
        public boolean recentlyWasMining;
    }

    /**
     * previousState is set to the pre-update state at the start of each update() and again by
     * transition(), so after a transition it names the state that was left.
     */
    private State state = State.IDLE;
    private State previousState = State.IDLE;
    private String lastTransitionReason = "";
    /**
     * Zero means no start is recorded; enterActive fills it only when zero, so it survives grace
     * and reacquire round trips until finishExit() or reset(), though a mixin start hint outside
     * ACTIVE overwrites it.
     */
    private long miningStart = 0L;
    private long lastMiningTick = 0L;
    private long lastMiningStartHint = 0L;
    /**
     * Stamped whenever the snapshot shows actual mining or ACTIVE is entered; recentlyWasMining
     * compares against it with the 500 ms window.
     */
    private long lastAuthoritativeMiningTime = 0L;
    /**
     * Time of the last mixin start or tick hook; a callback younger than 220 ms counts as
     * destruction confirmation even when gameMode no longer reports destroying.
     */
    private long lastSuccessfulDestroyCallbackTime = 0L;
    private long exitStart = 0L;
    private long targetLostStart = 0L;
    private long reacquireStart = 0L;
    /**
     * Zero tells advancePhase to take the current time as a baseline instead of adding an
     * interval.
     */
    private long lastPhaseUpdate = 0L;
    /**
     * Accumulates elapsed seconds scaled by each state's speed; finishExit() leaves it alone, so
     * only reset() brings it back to zero.
     */
    private float miningPhase = 0f;
    /** Сессия ломки зафиксирована mixin-колбэком; сбрасывается при отпускании LMB. */
    private boolean miningSessionLatched = false;

    private final ActionSnapshot snapshot = new ActionSnapshot();

    /**
     * The grace limit applies once attack is held but there is no latched re-target; the confirm
     * hold lets mixin callbacks stand in for gameMode for 220 ms.
     */
    private static final long TARGET_LOST_GRACE_MS = 80L;
    private static final long DESTROY_CONFIRM_HOLD_MS = 220L;
    private static final long MIXIN_HINT_WINDOW_MS = 150L;
    private static final long RECENTLY_MINING_WINDOW_MS = 500L;

    /**
     * REACQUIRING weight holds at 0.45 for the first 120 ms, then falls linearly to 0.02 by 300
     * ms.
     */
    private static final long REACQUIRE_FULL_WEIGHT_MS = 120L;
    private static final long REACQUIRE_FADE_END_MS = 300L;
    public static final float REACQUIRE_INITIAL_WEIGHT = 0.45f;
    public static final float REACQUIRE_LOW_IDLE_WEIGHT = 0.02f;
    public static final float ACTIVE_WEIGHT = 1.0f;
    public static final float GRACE_VISUAL_WEIGHT = 0.4f;
    public static final float GRACE_PHASE_SPEED = 0.45f;
    public static final float REACQUIRE_PHASE_SPEED = 0.65f;

    /** Hint от mixin: начало ломки блока. */
    public void onMixinMiningStart() {
        // Stamps all three callback times with one clock reading and latches the session, which
        // makes reacquireEligible possible for as long as attack stays held.
        long now = System.currentTimeMillis();
        lastMiningStartHint = now;
        lastMiningTick = now;
        lastSuccessfulDestroyCallbackTime = now;
        miningSessionLatched = true;
        // Outside ACTIVE a start hint restarts miningStart even if one is already set; inside
        // ACTIVE the running session keeps its original start.
        if (state != State.ACTIVE) {
            miningStart = now;
        }
    }

    /** Hint от mixin: тик ломки блока. */
    public void onMixinMiningTick() {
        // Same as a start hint without touching miningStart; each tick keeps mixinConfirmed alive
        // for another 220 ms.
        long now = System.currentTimeMillis();
        lastMiningTick = now;
        lastSuccessfulDestroyCallbackTime = now;
        miningSessionLatched = true;
    }

    public void onMixinMiningStop() {
    }

    public void onMixinBlockDestroyed() {
    }

    public void update() {
        long now = System.currentTimeMillis();
        // Every branch below reads this one poll, so all decisions in a call see the same instant.
        refreshSnapshot(now);
        previousState = state;

        // Releasing attack ends the latched session; only another mixin start or tick callback
        // latches a new one.
        if (!snapshot.attackHeld) {
            miningSessionLatched = false;
        }

        switch (state) {
            case IDLE:
                // reacquireEligible without actuallyMining means attack is held on a block with a
                // latched session, but neither gameMode nor a callback within the last 220 ms
                // confirms destruction.
                if (snapshot.actuallyMining) {
                    transition(State.ACTIVE, "idle_mining_detected", now);
                    enterActive(now);
                } else if (snapshot.reacquireEligible) {
                    transition(State.REACQUIRING, "idle_reacquire_session", now);
                    enterReacquiring(now);
                }
                break;

            case ACTIVE:
                if (snapshot.actuallyMining) {
                    // This call and the one after the switch both use speed 1.0; the second sees
                    // zero elapsed time because this one just moved lastPhaseUpdate to now, so the
                    // interval is counted once.
                    advancePhase(now, ACTIVE_WEIGHT);
                } else if (snapshot.attackHeld) {
                    transition(State.TARGET_LOST_GRACE, "target_lost_while_held", now);
                    enterTargetLostGrace(now);
                } else {
                    transition(State.EXITING, "attack_released", now);
                    enterExiting(now);
                }
                break;

            case TARGET_LOST_GRACE:
                if (snapshot.actuallyMining) {
                    transition(State.ACTIVE, "mining_restored_from_grace", now);
                    enterActive(now);
                } else if (!snapshot.attackHeld) {
                    transition(State.EXITING, "attack_released_in_grace", now);
                    enterExiting(now);
                } else if (snapshot.targetingBlock && miningSessionLatched) {
                    transition(State.REACQUIRING, "block_reacquired_waiting_destroy", now);
                    enterReacquiring(now);
                } else if (now - targetLostStart >= TARGET_LOST_GRACE_MS) {
                    transition(State.EXITING, "grace_timeout", now);
                    enterExiting(now);
                }
                break;

            case REACQUIRING:
                // REACQUIRING has no timeout: it lasts while attack is held on a block and ends
                // only on confirmed destruction, release, or losing the target again.
                if (snapshot.actuallyMining) {
                    transition(State.ACTIVE, "destroying_restored", now);
                    enterActive(now);
                } else if (!snapshot.attackHeld) {
                    transition(State.EXITING, "attack_released_in_reacquire", now);
                    enterExiting(now);
                } else if (!snapshot.targetingBlock) {
                    transition(State.TARGET_LOST_GRACE, "target_lost_again_in_reacquire", now);
                    enterTargetLostGrace(now);
                }
                break;

            case EXITING:
                // EXITING never falls to IDLE here; that happens only through finishExit() or
                // reset().
                if (snapshot.actuallyMining) {
                    transition(State.ACTIVE, "mining_restored_from_exit", now);
                    enterActive(now);
                } else if (snapshot.reacquireEligible) {
                    transition(State.REACQUIRING, "exit_reacquire_session", now);
                    enterReacquiring(now);
                }
                break;
        }

        // Uses the state after any transition; IDLE and EXITING get speed 0 and are skipped.
        float phaseSpeed = getPhaseSpeedMultiplier();
        if (phaseSpeed > 0f && state != State.IDLE) {
            advancePhase(now, phaseSpeed);
        }
    }

    /**
     * Resetting lastPhaseUpdate makes the next advance count from entry rather than from an older
     * stamp.
     */
    private void enterActive(long now) {
        state = State.ACTIVE;
        if (miningStart == 0L) {
            miningStart = now;
        }
        lastAuthoritativeMiningTime = now;
        lastPhaseUpdate = now;
    }

    private void enterTargetLostGrace(long now) {
        state = State.TARGET_LOST_GRACE;
        targetLostStart = now;
    }

    /**
     * reacquireStart drives both getReacquireElapsed and the weight fade in getVisualWeight.
     */
    private void enterReacquiring(long now) {
        state = State.REACQUIRING;
        reacquireStart = now;
        lastPhaseUpdate = now;
    }

    private void enterExiting(long now) {
        state = State.EXITING;
        exitStart = now;
    }

    /**
     * Records only the outgoing state and the reason; the enter method called right after performs
     * the state change, so transition alone leaves state untouched.
     */
    private void transition(State to, String reason, long now) {
        previousState = state;
        lastTransitionReason = reason;
    }

    private void advancePhase(long now, float speedMultiplier) {
        // A zero stamp only seeds the baseline, so the first call after finishExit() or reset()
        // adds nothing.
        if (lastPhaseUpdate == 0L) {
            lastPhaseUpdate = now;
            return;
        }
        float dt = (now - lastPhaseUpdate) / 1000f;
        // Intervals of 500 ms or more are dropped while the stamp still moves on; for example, 50
        // ms in grace adds 0.05 × 0.45 = 0.0225, while a 600 ms stall adds nothing.
        if (dt > 0f && dt < 0.5f) {
            miningPhase += dt * speedMultiplier;
        }
        lastPhaseUpdate = now;
    }

    private float getPhaseSpeedMultiplier() {
        switch (state) {
            case ACTIVE:
                return 1.0f;
            case TARGET_LOST_GRACE:
                return GRACE_PHASE_SPEED;
            case REACQUIRING:
                return REACQUIRE_PHASE_SPEED;
            default:
                return 0f;
        }
    }

    public float getVisualWeight() {
        switch (state) {
            case ACTIVE:
                return ACTIVE_WEIGHT;
            case TARGET_LOST_GRACE:
                return GRACE_VISUAL_WEIGHT;
            case REACQUIRING: {
                long now = System.currentTimeMillis();
                // Reads the clock itself rather than the last update() time, so the weight keeps
                // changing between updates.
                long elapsed = now - reacquireStart;
                if (elapsed < REACQUIRE_FULL_WEIGHT_MS) {
                    return REACQUIRE_INITIAL_WEIGHT;
                } else if (elapsed < REACQUIRE_FADE_END_MS) {
                    // The fade lasts 180 ms; at 210 ms elapsed t is 0.5 and the weight is 0.235.
                    float t = (elapsed - REACQUIRE_FULL_WEIGHT_MS)
                            / (float) (REACQUIRE_FADE_END_MS - REACQUIRE_FULL_WEIGHT_MS);
                    return REACQUIRE_INITIAL_WEIGHT + (REACQUIRE_LOW_IDLE_WEIGHT - REACQUIRE_INITIAL_WEIGHT) * t;
                }
                return REACQUIRE_LOW_IDLE_WEIGHT;
            }
            default:
                return 0f;
        }
    }

    /**
     * Polls the client on each call; a missing player clears every flag, so the transitions see no
     * input.
     */
    private void refreshSnapshot(long now) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;

        if (p == null) {
            clearSnapshot();
            return;
        }

        snapshot.attackHeld = mc.options.keyAttack.isDown();
        snapshot.targetingBlock = mc.hitResult instanceof BlockHitResult;
        snapshot.destroying = mc.gameMode != null && mc.gameMode.isDestroying();

        // Both checks can confirm destruction on their own; after reset() the callback stamp is
        // zero, so the mixin window reads as long expired.
        boolean gameModeConfirmed = snapshot.attackHeld
                && snapshot.targetingBlock
                && snapshot.destroying;

        boolean mixinConfirmed = (now - lastSuccessfulDestroyCallbackTime) < DESTROY_CONFIRM_HOLD_MS;

        snapshot.destructionConfirmed = gameModeConfirmed || mixinConfirmed;

        // For example, attack held on a block with isDestroying false and the last callback 300 ms
        // ago gives destructionConfirmed false, so actuallyMining is false while
        // reacquireCandidate is true.
        snapshot.actuallyMining = snapshot.attackHeld
                && snapshot.targetingBlock
                && snapshot.destructionConfirmed;

        snapshot.reacquireCandidate = snapshot.attackHeld
                && snapshot.targetingBlock
                && !snapshot.destroying;

        // Reads the latch before update() clears it, but attackHeld is part of the test, so a
        // released button still yields false.
        snapshot.reacquireEligible = snapshot.attackHeld
                && snapshot.targetingBlock
                && miningSessionLatched;

        snapshot.recentMixinHint = (now - lastMiningTick) < MIXIN_HINT_WINDOW_MS;
        snapshot.recentlyWasMining = (now - lastAuthoritativeMiningTime) < RECENTLY_MINING_WINDOW_MS;

        // Stamped after recentlyWasMining is computed, so that flag reflects the time before this
        // poll.
        if (snapshot.actuallyMining) {
            lastAuthoritativeMiningTime = now;
        }
    }

    private void clearSnapshot() {
        snapshot.attackHeld = false;
        snapshot.targetingBlock = false;
        snapshot.destroying = false;
        snapshot.actuallyMining = false;
        snapshot.reacquireCandidate = false;
        snapshot.reacquireEligible = false;
        snapshot.destructionConfirmed = false;
        snapshot.recentMixinHint = false;
        snapshot.recentlyWasMining = false;
    }

    /**
     * Acts only from EXITING; unlike reset(), it keeps miningPhase, the latch and the callback
     * stamps.
     */
    public void finishExit() {
        if (state == State.EXITING) {
            previousState = state;
            state = State.IDLE;
            lastTransitionReason = "exit_settled";
            miningStart = 0L;
            exitStart = 0L;
            lastPhaseUpdate = 0L;
        }
    }

    public State getState() {
        return state;
    }

    public State getPreviousState() {
        return previousState;
    }

    public String getLastTransitionReason() {
        return lastTransitionReason;
    }

    public long getMiningStart() {
        return miningStart;
    }

    public long getExitStart() {
        return exitStart;
    }

    /**
     * Returns zero outside the matching state; callers pass their own clock reading.
     */
    public long getReacquireElapsed(long now) {
        return state == State.REACQUIRING ? now - reacquireStart : 0L;
    }

    public long getTargetLostElapsed(long now) {
        return state == State.TARGET_LOST_GRACE ? now - targetLostStart : 0L;
    }

    public boolean isActive() {
        return state == State.ACTIVE;
    }

    public boolean isExiting() {
        return state == State.EXITING;
    }

    public boolean isInGrace() {
        return state == State.TARGET_LOST_GRACE;
    }

    public boolean isReacquiring() {
        return state == State.REACQUIRING;
    }

    public boolean isSessionLatched() {
        return miningSessionLatched;
    }

    public float getMiningPhase() {
        return miningPhase;
    }

    public ActionSnapshot getSnapshot() {
        return snapshot;
    }

    public void reset() {
        // Works from any state and zeroes every stamp, the phase and the latch, so all time
        // windows read as expired afterward.
        previousState = state;
        state = State.IDLE;
        lastTransitionReason = "reset";
        miningStart = 0L;
        lastMiningTick = 0L;
        lastMiningStartHint = 0L;
        lastAuthoritativeMiningTime = 0L;
        lastSuccessfulDestroyCallbackTime = 0L;
        exitStart = 0L;
        targetLostStart = 0L;
        reacquireStart = 0L;
        miningPhase = 0f;
        lastPhaseUpdate = 0L;
        miningSessionLatched = false;
    }

    // ---- Static API ----

    public static boolean isActuallyMining() {
        // Game-mode check only, without the 220 ms mixin window or the latch, so it can be false
        // while a tracker instance is ACTIVE.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return false;
        return mc.options.keyAttack.isDown()
                && mc.hitResult instanceof BlockHitResult
                && mc.gameMode != null
                && mc.gameMode.isDestroying();
    }
}
