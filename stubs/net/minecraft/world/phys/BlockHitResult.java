// Stand-in for the game's BlockHitResult: the crosshair is on a block.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    public BlockHitResult() {
        super(Type.BLOCK);
    }
}
