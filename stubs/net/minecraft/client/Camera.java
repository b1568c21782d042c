// Stand-in for the game's Camera: a type in a mixin invoker's signature only.
package net.minecraft.client;

public class Camera {
}
