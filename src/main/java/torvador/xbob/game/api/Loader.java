package torvador.xbob.game.api;

import net.neoforged.fml.loading.FMLLoader;

/**
 * Platform-agnostic loader helper.
 */
public class Loader {

    /** Returns a human-readable ModLoader name (NeoForge). */
    public static String getPlatform() {
        // Fixed string; this build only targets NeoForge.
        return "NeoForge";
    }

    /** Returns the Minecraft version string. */
    public static String getVersion() {
        // Reads the version from the loader, so it is only valid once the loader is running.
        return FMLLoader.versionInfo().mcVersion();
    }

    /** Returns true if running on the client distribution. */
    public static boolean isClient() {
        // Reports the physical distribution, not whether the code is on the logical client side.
        return FMLLoader.getDist().isClient();
    }
}
