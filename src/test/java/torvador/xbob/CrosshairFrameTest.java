/*
 * Tests the crosshair transform the loaded mod applies on the game event bus between a crosshair
 * RenderGuiLayerEvent Pre and Post. A config file setting crosshair_scale to 1.5 is written before
 * HostExample loads the mod. Each test reads the top pose matrix: m00 as the scale, and untouched
 * as exact identity after Post. The cases are a normal frame, an unparsable scale, a doubled Pre,
 * a Post with no Pre, and a Pre for another layer or one already cancelled.
 */
package torvador.xbob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import torvador.xbob.example.HostExample;
import torvador.xbob.game.api.Config;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Crosshair Pre / Post on the game bus, with crosshair_scale=1.5 from config/xbob.properties. */
class CrosshairFrameTest {

    static final Path CONFIG = Path.of("config", "xbob.properties");
    /**
     * Every event in these tests uses partial tick 0.
     */
    static final DeltaTracker PARTIAL_TICK = runsNormally -> 0.0f;

    @BeforeAll
    static void loadModWithScaledCrosshair() throws IOException {
        // The file is written before loading, since the mod reads its config at load.
        writeConfig("crosshair_scale=1.5\n");
        HostExample.load();
    }

    @AfterAll
    static void removeConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
    }

    static void writeConfig(String text) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, text);
    }

    static void pre(GuiGraphics graphics, ResourceLocation layer) {
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, PARTIAL_TICK, layer));
    }

    static void post(GuiGraphics graphics) {
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, PARTIAL_TICK, VanillaGuiLayers.CROSSHAIR));
    }

    static float scaleOf(GuiGraphics graphics) {
        return graphics.pose().last().pose().m00();
    }

    static boolean untouched(GuiGraphics graphics) {
        // A tolerance of 0 makes this an exact match with the identity matrix.
        return graphics.pose().last().pose().equals(new Matrix4f(), 0.0f);
    }

    @Test
    void frameScalesByTheConfigBetweenPreAndPostThenPopsTheStack() {
        GuiGraphics graphics = new GuiGraphics();
        pre(graphics, VanillaGuiLayers.CROSSHAIR);
        assertEquals(1.5f, scaleOf(graphics), 1.0e-4f);
        post(graphics);
        assertTrue(untouched(graphics));
    }

    @Test
    void scaleThatDoesNotParseFallsBackToOne() throws IOException {
        writeConfig("crosshair_scale=large\n");
        Config.load();
        try {
            GuiGraphics graphics = new GuiGraphics();
            pre(graphics, VanillaGuiLayers.CROSSHAIR);
            assertEquals(1.0f, scaleOf(graphics), 1.0e-4f);
            post(graphics);
        } finally {
            // The finally block puts 1.5 back and reloads it, so tests run after this one still
            // see that scale.
            writeConfig("crosshair_scale=1.5\n");
            Config.load();
        }
    }

    @Test
    void secondPreBeforePostIsBlocked() {
        GuiGraphics graphics = new GuiGraphics();
        pre(graphics, VanillaGuiLayers.CROSSHAIR);
        pre(graphics, VanillaGuiLayers.CROSSHAIR);
        // Had the second Pre pushed and scaled again, m00 would read 1.5 × 1.5 = 2.25, and one
        // Post would leave a pushed pose behind.
        assertEquals(1.5f, scaleOf(graphics), 1.0e-4f, "pushed and scaled once");
        post(graphics);
        assertTrue(untouched(graphics));
    }

    @Test
    void postWithoutPreDoesNothing() {
        GuiGraphics graphics = new GuiGraphics();
        // A Post with no matching Pre must not pop the pose stack, so the matrix stays identity.
        post(graphics);
        assertTrue(untouched(graphics));
        pre(graphics, VanillaGuiLayers.CROSSHAIR);
        assertEquals(1.5f, scaleOf(graphics), 1.0e-4f, "the next frame runs as usual");
        post(graphics);
    }

    @Test
    void otherLayerOrCancelledPreIsLeftUntouched() {
        GuiGraphics graphics = new GuiGraphics();
        // Neither a Pre for the hotbar layer nor a cancelled crosshair Pre changes the pose.
        pre(graphics, ResourceLocation.withDefaultNamespace("hotbar"));
        assertTrue(untouched(graphics));
        RenderGuiLayerEvent.Pre cancelled = new RenderGuiLayerEvent.Pre(graphics, PARTIAL_TICK, VanillaGuiLayers.CROSSHAIR);
        cancelled.setCanceled(true);
        NeoForge.EVENT_BUS.post(cancelled);
        assertTrue(untouched(graphics));
    }
}
