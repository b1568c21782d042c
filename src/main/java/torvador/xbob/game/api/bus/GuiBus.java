package torvador.xbob.game.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import torvador.xbob.game.api.math.MatrixStack;

/**
 * Static crosshair-frame listener lists, in the style of {@link PlayerBus}. doPre pushes the pose
 * stack before its listeners run and doPost pops it after theirs, so each Pre must be paired with
 * one Post.
 */
public class GuiBus {
    private static final List<BiConsumer<MatrixStack, Float>> PRE_LISTENERS = new ArrayList<>();
    private static final List<BiConsumer<MatrixStack, Float>> POST_LISTENERS = new ArrayList<>();

    public static void registerPre(BiConsumer<MatrixStack, Float> listener) {
        PRE_LISTENERS.add(listener);
    }

    public static void registerPost(BiConsumer<MatrixStack, Float> listener) {
        POST_LISTENERS.add(listener);
    }

    public static void doPre(MatrixStack mat, float partialTick) {
        // Pushed before the listeners, so every transform they add is undone by the pop in doPost.
        mat.push();
        for (BiConsumer<MatrixStack, Float> listener : PRE_LISTENERS) {
            // Listeners run in registration order.
            listener.accept(mat, partialTick);
        }
    }

    public static void doPost(MatrixStack mat, float partialTick) {
        for (BiConsumer<MatrixStack, Float> listener : POST_LISTENERS) {
            listener.accept(mat, partialTick);
        }
        // Popped after the Post listeners, so they still see this frame's transform.
        mat.pop();
    }
}
