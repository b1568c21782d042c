/*
 * Static event hub for player actions. Each event kind has its own listener list: a register
 * method appends to it, and the matching on method calls every listener in registration order with
 * the event's value. The lists only grow, so registering the same listener twice makes it run
 * twice. A listener that registers into the list currently being dispatched makes the ArrayList
 * iterator throw ConcurrentModificationException.
 */
package torvador.xbob.game.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public class PlayerBus {
    private static final List<Consumer<Float>> ATTACK_LISTENERS = new ArrayList<>();
    private static final List<Runnable> MINING_START_LISTENERS = new ArrayList<>();
    private static final List<Consumer<Float>> MINING_TICK_LISTENERS = new ArrayList<>();
    private static final List<Runnable> MINING_STOP_LISTENERS = new ArrayList<>();
    private static final List<Runnable> BLOCK_DESTROYED_LISTENERS = new ArrayList<>();
    private static final List<Consumer<CriticalAttack>> CRITICAL_ATTACK_LISTENERS = new ArrayList<>();
    private static final List<Runnable> AIR_SWING_LISTENERS = new ArrayList<>();

    /**
     * Immutable pair of a critical hit's damage multiplier and its target, as taken from the
     * CriticalHitEvent.
     */
    public static class CriticalAttack {
        public final float multiplier;
        public final Entity target;

        public CriticalAttack(float multiplier, Entity target) {
            this.multiplier = multiplier;
            this.target = target;
        }
    }

    public static void registerAttack(Consumer<Float> listener) {
        ATTACK_LISTENERS.add(listener);
    }

    /**
     * AttackEventHandler calls this with 0 for blocked hits and 1.0 for indirect ones, so
     * listeners can receive zero.
     */
    public static void onAttack(float damage) {
        for (Consumer<Float> listener : ATTACK_LISTENERS) {
            listener.accept(damage);
        }
    }

    public static void registerMiningStart(Runnable listener) {
        MINING_START_LISTENERS.add(listener);
    }

    public static void registerMiningTick(Consumer<Float> listener) {
        MINING_TICK_LISTENERS.add(listener);
    }

    public static void registerMiningStop(Runnable listener) {
        MINING_STOP_LISTENERS.add(listener);
    }

    public static void registerBlockDestroyed(Runnable listener) {
        BLOCK_DESTROYED_LISTENERS.add(listener);
    }

    public static void onMiningStart() {
        for (Runnable listener : MINING_START_LISTENERS) {
            listener.run();
        }
    }

    /**
     * The strength value reaches each listener unchanged. Nothing here clamps or validates it.
     */
    public static void onMiningTick(float strength) {
        for (Consumer<Float> listener : MINING_TICK_LISTENERS) {
            listener.accept(strength);
        }
    }

    public static void onMiningStop() {
        for (Runnable listener : MINING_STOP_LISTENERS) {
            listener.run();
        }
    }

    public static void onBlockDestroyed() {
        for (Runnable listener : BLOCK_DESTROYED_LISTENERS) {
            listener.run();
        }
    }

    public static void registerAirSwing(Runnable listener) {
        AIR_SWING_LISTENERS.add(listener);
    }

    public static void onAirSwing() {
        for (Runnable listener : AIR_SWING_LISTENERS) {
            listener.run();
        }
    }

    /**
     * Declared apart from the other lists but used the same way: the register method appends and
     * the dispatch method runs every entry.
     */
    private static final List<Runnable> BLOCK_PLACED_LISTENERS = new ArrayList<>();

    public static void registerBlockPlaced(Runnable listener) {
        BLOCK_PLACED_LISTENERS.add(listener);
    }

    public static void onBlockPlaced() {
        for (Runnable listener : BLOCK_PLACED_LISTENERS) {
            listener.run();
        }
    }

    public static void registerCriticalAttack(Consumer<CriticalAttack> listener) {
        CRITICAL_ATTACK_LISTENERS.add(listener);
    }

    /**
     * A fresh CriticalAttack is built for each listener, so no two listeners share one instance.
     */
    public static void onCriticalAttack(float multiplier, Entity target) {
        for (Consumer<CriticalAttack> listener : CRITICAL_ATTACK_LISTENERS) {
            listener.accept(new CriticalAttack(multiplier, target));
        }
    }
}
