package torvador.xbob.game.api;

/**
 * Platform-agnostic player-state helper.
 */
public class Player {

    /** Type of the item in use; nothing reads its values yet. */
    public enum ItemType {
    }

    /**
     * Volatile, so a mark set on one thread is seen by the next take.
     */
    private static volatile boolean stateDirty;

    /** Marks the player state as changed since it was last taken (once per client tick). */
    public static void markStateDirty() {
        stateDirty = true;
    }

    /** Returns whether the state was marked dirty, and clears the mark. */
    public static boolean takeStateDirty() {
        // Two marks before one take count as one.
        boolean dirty = stateDirty;
        stateDirty = false;
        return dirty;
    }
}
