/*
 * Brackets the vanilla crosshair GUI layer with GuiBus.doPre and GuiBus.doPost. Each call gets a
 * MatrixStack over the GuiGraphics pose and the partial tick. Pre runs at lowest priority, begins
 * a FrameClock frame and publishes its context, and Post ends that frame. The crosshairPosePushed
 * flag pairs each Pre with one Post. A second Pre before Post is skipped, and a Post without Pre
 * is logged and ignored. onWorldLeave clears the flag without calling doPost.
 */
package torvador.xbob.game.api.bus;

import torvador.xbob.debug.XBobDebugLog;
import torvador.xbob.frame.CrosshairFrameContext;
import torvador.xbob.frame.FrameClock;
import torvador.xbob.game.api.math.MatrixStack;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "xbob", value = Dist.CLIENT)
public class CrosshairRenderHandler {

	private static boolean crosshairPosePushed = false;

	private static boolean emergencyPopped = false;

	private static long currentFrameId = 0L;

	private static final FrameClock frameClock = new FrameClock();

	/**
	 * Volatile so a reader on another thread sees the most recently published context.
	 */
	private static volatile CrosshairFrameContext latestFrameContext;

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderCrosshairPre(RenderGuiLayerEvent.Pre event) {
		// Pre events for other layers, or a canceled crosshair event, clear all three fields so
		// stale state cannot block the next crosshair frame.
		if (!event.getName().equals(VanillaGuiLayers.CROSSHAIR) || event.isCanceled()) {
			crosshairPosePushed = false;
			currentFrameId = 0L;
			emergencyPopped = false;
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			crosshairPosePushed = false;
			currentFrameId = 0L;
			emergencyPopped = false;
			return;
		}

		// A Pre arriving while a push is still open is dropped, so doPre never runs twice before
		// its doPost.
		if (currentFrameId != 0L && crosshairPosePushed) {
			XBobDebugLog.safetyFallback("JY1_DUPLICATE_PRE_BLOCKED", "frameId", currentFrameId, "note", "Second Pre event in same logical frame — blocked");
			return;
		}

		// Every path that clears crosshairPosePushed also zeroes this id, so the increment always
		// starts from 0.
		currentFrameId++;
		emergencyPopped = false;

		latestFrameContext = frameClock.beginFrame(event.getPartialTick().getGameTimeDeltaPartialTick(true));

		MatrixStack mat = new MatrixStack(event.getGuiGraphics().pose());

		GuiBus.doPre(mat, event.getPartialTick().getGameTimeDeltaPartialTick(true));

		crosshairPosePushed = true;
	}

	@SubscribeEvent
	public static void onRenderCrosshairPost(RenderGuiLayerEvent.Post event) {
		if (!event.getName().equals(VanillaGuiLayers.CROSSHAIR))
			return;

		// Reached when Pre returned early or onWorldLeave already cleared the push. The log is
		// skipped in the second case because the emergency pop was already logged.
		if (!crosshairPosePushed) {
			if (!emergencyPopped) {
				XBobDebugLog.safetyFallback("JY1_POST_WITHOUT_PRE", "frameId",
						currentFrameId, "note", "Post event without corresponding Pre push");
			}
			currentFrameId = 0L;
			emergencyPopped = false;
			return;
		}

		MatrixStack mat = new MatrixStack(event.getGuiGraphics().pose());
		GuiBus.doPost(mat, event.getPartialTick().getGameTimeDeltaPartialTick(true));

		crosshairPosePushed = false;
		currentFrameId = 0L;
		emergencyPopped = false;

		frameClock.endFrame();
	}

	/**
	 * Clears the push flag without calling GuiBus.doPost, and marks emergencyPopped so the next
	 * Post does not log again.
	 */
	public static void onWorldLeave() {
		if (crosshairPosePushed) {
			XBobDebugLog.lifecycle("JY1_EMERGENCY_POP", "frameId", currentFrameId, "note", "World leave with pushed PoseStack — flag cleared");
			emergencyPopped = true;
			crosshairPosePushed = false;
		}
		currentFrameId = 0L;
	}

	public static boolean isFrameInProgress() {
		return crosshairPosePushed;
	}

	public static long getCurrentFrameId() {
		return currentFrameId;
	}

	public static CrosshairFrameContext getLatestFrameContext() {
		return latestFrameContext;
	}

	public static FrameClock getFrameClock() {
		return frameClock;
	}

	/**
	 * After this, getLatestFrameContext returns null until the next crosshair Pre.
	 */
	public static void resetClock() {
		frameClock.reset();
		latestFrameContext = null;
	}
}
