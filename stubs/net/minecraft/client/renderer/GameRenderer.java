// Stand-in for the game's GameRenderer: a mixin target only.
package net.minecraft.client.renderer;

public class GameRenderer {
}
