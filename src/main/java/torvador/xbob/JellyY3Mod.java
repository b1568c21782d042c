/*
 * Mod entry point for the "xbob" id: on the client only, it builds one crosshair controller, keeps
 * it in a static field and passes it to MainMod.
 */
package torvador.xbob;

import torvador.xbob.controller.CrosshairClientController;
import torvador.xbob.game.api.Loader;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("xbob")
public class JellyY3Mod {

    public static final String MODID = "xbob";

    public static final String VERSION = "1.11.0-JellyV4";
    public static final String CODENAME = "JellyV4";

    private static CrosshairClientController controller;

    public JellyY3Mod(IEventBus modEventBus, ModContainer modContainer) {
        if (Loader.isClient()) {
            controller = new CrosshairClientController();
            new MainMod(controller);
        }
    }

    /**
     * Returns null when not on the client, or before the constructor has run.
     */
    public static CrosshairClientController getController() {

        return controller;
    }
}
