/*
 * Mixin accessor: callers cast GameRenderer to this interface to call its private bobbing and FOV
 * methods.
 */
package torvador.xbob.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Доступ к приватным bobHurt/bobView/getFov. */
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    /**
     * Each invoker forwards its arguments unchanged to the named method.
     */
    @Invoker("bobHurt")
    void invokeBobHurt(PoseStack poseStack, float partialTicks);

    @Invoker("bobView")
    void invokeBobView(PoseStack poseStack, float partialTicks);

    @Invoker("getFov")
    double invokeGetFov(Camera camera, float partialTicks, boolean useFovSetting);
}
