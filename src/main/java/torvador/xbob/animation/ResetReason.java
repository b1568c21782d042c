package torvador.xbob.animation;

/**
 * Why a reset is happening. Passed to {@link AnimationSource#reset(ResetReason)}
 * and logged by the engine.
 */
public enum ResetReason {
    /** Player left the world. */
    WORLD_LEAVE,
    /** Client player reference is null. */
    PLAYER_NULL,
    /** Player died. */
    PLAYER_DEATH,
    /** Network disconnect. */
    DISCONNECT,
    /** Dimension change. */
    DIMENSION_CHANGE,
    /** Mod config switched to disabled. */
    CONFIG_DISABLED,
    /** Numeric invariant violation detected. */
    NUMERIC_INVALID,
    /** Resource reload. */
    RESOURCE_RELOAD
}
