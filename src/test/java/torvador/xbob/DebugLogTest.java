/*
 * Checks that with debug_log=true a world leave writes a lifecycle reset line to the debug log
 * file, removing the config file afterwards.
 */
package torvador.xbob;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import torvador.xbob.example.HostExample;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class DebugLogTest {

    @Test
    void debugLogOnWritesDiagnosticsToTheLogFile() throws IOException {
        Path log = Path.of("logs", "xbob-debug.log");
        // Deleting the log first means a line left by an earlier run cannot satisfy the assertion.
        Files.deleteIfExists(log);
        // The config is written before HostExample.load so the setting is in place when the mod
        // loads.
        CrosshairFrameTest.writeConfig("debug_log=true\n");
        try {
            HostExample.load();
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            assertTrue(Files.readString(log).contains("[LIFECYCLE] event=JY1_ENGINE_RESET reason=WORLD_LEAVE"));
        } finally {
            // The finally block runs even when the assertion fails, so no later test starts with
            // debug logging on.
            Files.deleteIfExists(CrosshairFrameTest.CONFIG);
        }
    }
}
