/*
 * Tests the queue that gathers action events between frames and hands them to an ActionSnapshot in
 * one consume. Its clock is a lambda over nowNanos, so a test sets timestamps by changing that
 * field. One snapshot object is reused to show what each consume overwrites or clears.
 */
package torvador.xbob.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvador.xbob.animation.ActionSnapshot;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ActionEventQueueTest {

    private long nowNanos;
    private final ActionEventQueue queue = new ActionEventQueue(() -> nowNanos);
    private final ActionSnapshot snapshot = new ActionSnapshot();

    @Test
    void eventsMergeUntilConsumedAndConsumingClearsThem() {
        Entity first = new Entity(new Level(true));
        Entity second = new Entity(new Level(true));
        queue.enqueueEntityHit(3.0f);
        queue.enqueueEntityHit(1.5f);
        queue.enqueueCritical(1.5f, first);
        queue.enqueueCritical(2.0f, second);
        // Seventy swings exceed capacity, and the consumed count is expected to stop at
        // MAX_CAPACITY.
        for (int i = 0; i < 70; i++) {
            queue.enqueueAirSwing();
        }
        // Landings merge like hits: 0.7 after 0.9 leaves the stronger 0.9.
        queue.enqueueLanding(0.9f);
        queue.enqueueLanding(0.7f);
        assertTrue(queue.hasEvents());
        queue.consumeInto(snapshot);
        assertEquals(3.0f, snapshot.entityHitDamage, "the strongest hit is kept");
        assertEquals(2.0f, snapshot.criticalMultiplier, "the latest critical is kept");
        assertSame(second, snapshot.criticalTarget);
        assertEquals(ActionEventQueue.MAX_CAPACITY, snapshot.airSwingTriggerCount);
        assertTrue(snapshot.airSwingTriggered);
        assertEquals(0.9f, snapshot.landingStrength);

        assertFalse(queue.hasEvents());
        // A consume with nothing queued must still reset the reused snapshot: no triggers, a
        // multiplier back to 1.0 and no critical target.
        queue.consumeInto(snapshot);
        assertFalse(snapshot.entityHitTriggered || snapshot.criticalTriggered || snapshot.airSwingTriggered || snapshot.landingTriggered);
        assertEquals(1.0f, snapshot.criticalMultiplier);
        assertNull(snapshot.criticalTarget);
    }

    @Test
    void staleOneShotsAreDroppedButJumpsAndMiningSurvive() {
        queue.enqueueAirSwing();
        queue.enqueueEntityHit(4.0f);
        queue.enqueueBlockDestroyed();
        queue.enqueueTakeoff(1.0f);
        queue.enqueueLanding(0.8f);
        queue.setMiningState(true, true, true, true);
        // With events stamped at nowNanos, dropping at 250.9 ms keeps them all. At 251 ms the
        // one-shot events go, but takeoff, landing and mining state remain.
        queue.dropStale(nowNanos + 250_900_000L);
        assertTrue(queue.hasEvents(), "250.9 ms is not yet stale");
        queue.dropStale(nowNanos + 251_000_000L);
        queue.consumeInto(snapshot);
        assertFalse(snapshot.airSwingTriggered || snapshot.entityHitTriggered || snapshot.blockDestroyedTriggered);
        assertTrue(snapshot.takeoffTriggered && snapshot.landingTriggered && snapshot.actuallyMining);
        assertEquals(0.8f, snapshot.landingStrength);
    }

    @Test
    void busMiningIsNotNormalizedAwayByPollingUntilTheBusReleasesIt() {
        // Mining set from the bus stays on even when the next poll reports nothing.
        queue.setMiningFromBus(true, true, true, true);
        queue.setMiningState(false, false, false, false);
        queue.consumeInto(snapshot);
        assertTrue(snapshot.actuallyMining);

        queue.setMiningFromBus(true, true, true, true);
        // Once the bus releases mining, the polled values pass through: attack held and targeting
        // block show, while actuallyMining follows the poll's false.
        queue.setMiningFromBus(false, false, false, false);
        queue.setMiningState(true, true, false, false);
        queue.consumeInto(snapshot);
        assertTrue(snapshot.attackHeld && snapshot.targetingBlock);
        assertFalse(snapshot.actuallyMining);
    }
}
