// Stand-in for FML's FMLLoader: the dist, set by the host, and the game version this build targets.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLLoader {
    public static Dist dist = Dist.CLIENT;

    public static Dist getDist() {
        return dist;
    }

    public static VersionInfo versionInfo() {
        return new VersionInfo("1.21.1");
    }

    public record VersionInfo(String mcVersion) {
    }
}
