/*
 * Checks that constructing the mod on a dedicated server yields no controller, while loading it as
 * a client yields one. getController is static and the client load sets it, so the order
 * annotations run the server case first.
 */
package torvador.xbob;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import torvador.xbob.example.HostExample;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** FML constructs the mod; the controller exists on a client only. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoadTest {

    @Test
    @Order(1)
    void dedicatedServerBuildsNothing() {
        // FMLLoader.dist is set directly to choose the side before the mod is constructed.
        FMLLoader.dist = Dist.DEDICATED_SERVER;
        new JellyY3Mod(NeoForge.EVENT_BUS, new ModContainer());
        assertNull(JellyY3Mod.getController());
    }

    @Test
    @Order(2)
    void clientBuildsTheController() {
        HostExample.load();
        assertNotNull(JellyY3Mod.getController());
    }
}
