package torvador.xbob.animation;

/**
 * Pivot anchor mode for pose composition in {@link PoseAccumulator}.
 *
 * <ul>
 *   <li>{@link #CENTER} — default; offsets apply around the sprite center.</li>
 *   <li>{@link #BOTTOM_CENTER} — pivot is at the sprite's bottom-center. Such
 *       contributions are collected in a separate anchored bucket.</li>
 * </ul>
 */
public enum AnchorMode {
    /**
     * Default bucket; also used for any output whose anchorMode is not BOTTOM_CENTER.
     */
    CENTER,
    BOTTOM_CENTER
}
