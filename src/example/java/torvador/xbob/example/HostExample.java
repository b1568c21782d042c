package torvador.xbob.example;

import java.util.Arrays;
import java.util.List;

import torvador.xbob.JellyY3Mod;
import torvador.xbob.game.api.bus.AnimationEventHandler;
import torvador.xbob.game.api.bus.AttackEventHandler;
import torvador.xbob.game.api.bus.CrosshairRenderHandler;
import torvador.xbob.game.api.bus.PlayerBus;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Plays the host's part under the stand-in: loads the mod on a client as FML does, then draws
 * crosshair frames about 16 ms apart, with a game tick every third frame, while the player walks,
 * swings at air, hits, lands a critical, jumps, mines a block until it breaks, and leaves the
 * world. Where the game reaches the mod through a mixin, this makes the call the mixin makes.
 */
public final class HostExample {

    /**
     * Every frame and tick reads the player, level and game mode through this one instance, so
     * joinWorld replaces them in place.
     */
    public static final Minecraft MC = Minecraft.getInstance();

    /**
     * Frames drawn so far; frames 0, 3, 6 and so on each run a tick first.
     */
    private static int frameCount;
    private static String action = "";
    /**
     * Height of the feet above the jump's takeoff point, in blocks; the fall ends once it is 0 or
     * below.
     */
    private static double height;

    /** Loads the mod on a client as FML does, and joins a client world. */
    public static void load() {
        // Must be set before the subscribers are checked, since each one is registered only if its
        // annotation lists the current dist.
        FMLLoader.dist = Dist.CLIENT;
        new JellyY3Mod(NeoForge.EVENT_BUS, new ModContainer());
        // As FML does with EventBusSubscriber, a class listed for another dist is skipped.
        for (Class<?> subscriber : List.of(AnimationEventHandler.class, AttackEventHandler.class, CrosshairRenderHandler.class)) {
            if (Arrays.asList(subscriber.getAnnotation(EventBusSubscriber.class).value()).contains(FMLLoader.getDist())) {
                NeoForge.EVENT_BUS.register(subscriber);
            }
        }
        joinWorld();
    }

    /** A fresh client world with the player standing, looking at nothing. */
    public static void joinWorld() {
        MC.level = new Level(true);
        MC.player = new LocalPlayer(MC.level);
        MC.gameMode = new MultiPlayerGameMode();
        MC.hitResult = new HitResult(HitResult.Type.MISS);
        MC.options.keyAttack.setDown(false);
    }

    /** One crosshair frame: the transform read off the PoseStack between its Pre and its Post. */
    public static Matrix4f frame() {
        // Post-increment, so the tick runs on the frame whose partialTick is 0.
        if (frameCount++ % 3 == 0) {
            tick();
        }
        GuiGraphics graphics = new GuiGraphics();
        // Frames after a tick get 0, 1/3 and 2/3: frameCount 1, 2, 3 give 0.0, 0.333 and 0.667.
        float partialTick = (frameCount - 1) % 3 / 3.0f;
        DeltaTracker deltaTracker = runsNormally -> partialTick;
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, VanillaGuiLayers.CROSSHAIR));
        // Copied before Post, because Post pops the pose that Pre pushed and the frame's transform
        // is gone after it.
        Matrix4f transform = new Matrix4f(graphics.pose().last().pose());
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, deltaTracker, VanillaGuiLayers.CROSSHAIR));
        try {
            // Three 16 ms frames come to 48 ms, close to one 50 ms game tick.
            Thread.sleep(16);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
        return transform;
    }

    /** The game's player tick: walking, the walk bob, a jump's fall, and the block being mined. */
    private static void tick() {
        LocalPlayer player = MC.player;
        if (player == null) {
            return;
        }
        Vec3 motion = player.getDeltaMovement();
        // Horizontal speed only; a walk motion of (0.2, 0, 0) gives 0.2.
        float speed = (float) Math.hypot(motion.x, motion.z);
        // Previous values are kept so the mod can interpolate between them by partialTick.
        player.walkDistO = player.walkDist;
        // At speed 0.2, walkDist grows by 0.12 per tick.
        player.walkDist += speed * 0.6f;
        player.oBob = player.bob;
        // Bob moves 40% of the way toward its target each tick: min(0.1, speed) on the ground, 0
        // in the air.
        player.bob += ((player.onGround() ? Math.min(0.1f, speed) : 0.0f) - player.bob) * 0.4f;
        if (!player.onGround()) {
            // A jump of 0.42 slowed by 0.08 gravity and 0.98 drag per tick peaks near 1.25 and
            // lands on the twelfth tick.
            height += motion.y;
            boolean landed = height <= 0.0;
            player.setOnGround(landed);
            player.setDeltaMovement(new Vec3(motion.x, landed ? 0.0 : (motion.y - 0.08) * 0.98, motion.z));
        }
        if (MC.gameMode.isDestroying) {
            // Adding 0.1 per tick breaks the block after about ten ticks.
            MC.gameMode.destroyProgress += 0.1f;
            // MultiPlayerGameMode.continueDestroyBlock, through the mining mixin.
            PlayerBus.onMiningTick(MC.gameMode.destroyProgress);
            if (MC.gameMode.destroyProgress >= 1.0f) {
                MC.gameMode.isDestroying = false;
                MC.gameMode.destroyProgress = 0.0f;
                // MultiPlayerGameMode.destroyBlock returned true, through the mining mixin.
                PlayerBus.onBlockDestroyed();
                action = "block break";
            }
        }
        // Posted last, so listeners see this tick's walk, bob and landing state.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
    }

    /**
     * Leaves the ground at 0.42 blocks per tick upward; height is measured from here.
     */
    public static void jump() {
        MC.player.setOnGround(false);
        MC.player.setDeltaMovement(new Vec3(0.0, 0.42, 0.0));
        height = 0.0;
    }

    /** Presses attack on a block: the game's startDestroyBlock, through the mining mixin. */
    public static void startMining() {
        // Attack held, a block targeted and destroying under way are the states the mining
        // snapshot reads.
        MC.options.keyAttack.setDown(true);
        MC.hitResult = new BlockHitResult();
        MC.gameMode.isDestroying = true;
        PlayerBus.onMiningStart();
    }

    /**
     * Maps the screen centre through the transform; rotation is the angle of the first column, and
     * each scale is the length of a column. Identity gives the centre unchanged, rotation 0 and
     * scale 1.
     */
    public static String describe(Matrix4f transform) {
        Vector3f centre = transform.transformPosition(new Vector3f(MC.getWindow().getGuiScaledWidth() * 0.5f,
                MC.getWindow().getGuiScaledHeight() * 0.5f, 0.0f));
        return String.format("centre=(%7.2f, %7.2f) rotation=%7.2f scale=(%.3f, %.3f)", centre.x, centre.y,
                Math.toDegrees(Math.atan2(transform.m01(), transform.m00())),
                Math.hypot(transform.m00(), transform.m01()), Math.hypot(transform.m10(), transform.m11()));
    }

    private static void play(String name, int frames, Runnable start) {
        // Set before start runs, so a block break during the frames can relabel the lines that
        // follow.
        action = name;
        start.run();
        for (int i = 0; i < frames; i++) {
            System.out.printf("%-12s %s%n", action, describe(frame()));
        }
    }

    public static void main(String[] args) {
        load();
        LivingEntity target = new LivingEntity(MC.level);
        DamageSource playerAttack = new DamageSource(MC.player, MC.player);
        play("rest", 6, () -> { });
        play("walk", 30, () -> MC.player.setDeltaMovement(new Vec3(0.2, 0.0, 0.0)));
        play("stop", 30, () -> MC.player.setDeltaMovement(Vec3.ZERO));
        // Minecraft.startAttack on a miss, through AirSwingInputMixin.
        play("air swing", 24, PlayerBus::onAirSwing);
        play("hit", 45, () -> NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(target, playerAttack, 6.0f)));
        play("critical", 40, () -> NeoForge.EVENT_BUS.post(new CriticalHitEvent(MC.player, target, 1.5f, true)));
        // 90 frames are 30 ticks, enough for the twelve-tick jump and the landing squash to
        // settle.
        play("jump", 90, HostExample::jump);
        // 45 frames are 15 ticks: the block breaks after about ten, and destroying ends while the
        // key is still held.
        play("mining", 45, HostExample::startMining);
        play("release", 20, () -> {
            MC.options.keyAttack.setDown(false);
            MC.hitResult = new HitResult(HitResult.Type.MISS);
        });
        play("air swing", 3, PlayerBus::onAirSwing);
        play("world leave", 4, () -> NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()));
    }
}
