// Stand-in for the game's ResourceLocation: a namespaced id that compares by value.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /**
     * No path check here; the game's version throws on invalid characters.
     */
    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }
}
