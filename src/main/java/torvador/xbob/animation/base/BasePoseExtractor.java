package torvador.xbob.animation.base;

import torvador.xbob.animation.AnimationEngine;
import torvador.xbob.animation.AnimationOutput;
import torvador.xbob.frame.CrosshairFrameContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Base pose from the local player's walk bob, the same bob the game applies to the camera: the
 * crosshair sways sideways, dips and tilts with each step. Standing still (bob 0) or no player
 * gives identity.
 */
public class BasePoseExtractor implements AnimationEngine.BasePoseCallback {

    /** Pixels of sideways sway per unit of bob (bob is about 0.1 at walking speed). */
    private static final float SWAY_X_PIXELS = 40.0f;
    /**
     * Downward dip per unit of bob.
     */
    private static final float DIP_Y_PIXELS = 20.0f;
    /**
     * Tilt per unit of bob.
     */
    private static final float TILT_DEGREES = 30.0f;

    @Override
    public void extract(CrosshairFrameContext frame, AnimationOutput out) {
        // The engine never resets out, so every field is restored here before the sway is set.
        out.reset();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        float partialTick = frame.partialTick();
        // Both values are interpolated by partialTick, so the sway moves smoothly between ticks.
        float walk = player.walkDistO + (player.walkDist - player.walkDistO) * partialTick;
        float bob = player.oBob + (player.bob - player.oBob) * partialTick;
        // sin(walk * pi) changes sign once per unit of walkDist, swinging left and right on
        // alternate steps.
        float stepPhase = walk * (float) Math.PI;
        // With bob 0.1 at the sine's peak, this gives 4 px of sway and a 3 degree tilt.
        float sway = (float) Math.sin(stepPhase) * bob;

        out.offsetX = sway * SWAY_X_PIXELS;
        // Positive offsetY is up, so each step dips the crosshair down.
        out.offsetY = -Math.abs((float) Math.cos(stepPhase) * bob) * DIP_Y_PIXELS;
        out.rotationDegrees = sway * TILT_DEGREES;
    }
}
