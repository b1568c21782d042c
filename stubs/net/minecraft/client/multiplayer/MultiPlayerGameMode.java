// Stand-in for the game's MultiPlayerGameMode: whether a block is being destroyed, and how far.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    public boolean isDestroying;
    public float destroyProgress;

    public boolean isDestroying() {
        return isDestroying;
    }
}
