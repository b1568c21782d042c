/*
 * Drives the loaded mod end to end through HostExample. Each test starts a game action (a posted
 * NeoForge event, a PlayerBus call or a HostExample helper), draws frames, and reads the crosshair
 * transform matrix each frame returns. The static helpers read centre offset, rotation and
 * per-axis scale out of a matrix. playAndSettle checks that the crosshair is at rest before the
 * action, moves during it and is at rest on its last frame. The mod is loaded once for the class,
 * and after every test a logout and a rejoin give the next test a reset world.
 */
package torvador.xbob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import torvador.xbob.example.HostExample;
import torvador.xbob.game.api.bus.PlayerBus;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each job, started the way the game starts it, on the mod loaded as the host loads it. */
class GameJobsTest {

    @BeforeAll
    static void loadMod() {
        HostExample.load();
        frames(2);
    }

    @AfterEach
    void leaveWorld() {
        // The worldLeave test shows this logout ends any running animation, so one test's motion
        // cannot leak into the next.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        HostExample.joinWorld();
    }

    static List<Matrix4f> frames(int count) {
        List<Matrix4f> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            frames.add(HostExample.frame());
        }
        return frames;
    }

    /** Within what the eye can tell: the centre within 0.05 px, rotation within 0.05 degrees, scale within 0.1%. */
    static boolean atRest(Matrix4f m) {
        // The GUI-scaled screen centre is pushed through the matrix. A transform at rest maps it
        // back onto itself: on a 427 by 240 GUI, the point (213.5, 120) must land within 0.05 of
        // itself.
        float cx = HostExample.MC.getWindow().getGuiScaledWidth() * 0.5f;
        float cy = HostExample.MC.getWindow().getGuiScaledHeight() * 0.5f;
        return m.transformPosition(new Vector3f(cx, cy, 0.0f)).distance(cx, cy, 0.0f) < 0.05f
                && Math.abs(rotation(m)) < 0.05 && Math.abs(scaleX(m) - 1.0) < 1.0e-3 && Math.abs(scaleY(m) - 1.0) < 1.0e-3;
    }

    static double rotation(Matrix4f m) {
        // JOML's first column (m00, m01) is the transformed x axis. For a pure rotation by θ it is
        // (cos θ, sin θ), so atan2 yields θ in signed degrees.
        return Math.toDegrees(Math.atan2(m.m01(), m.m00()));
    }

    static double scaleX(Matrix4f m) {
        // The length of that column is the x scale whatever the rotation: a 1.2 scale rotated 30
        // degrees gives hypot(1.039, 0.6) = 1.2.
        return Math.hypot(m.m00(), m.m01());
    }

    static double scaleY(Matrix4f m) {
        // The second column gives the y scale in the same way.
        return Math.hypot(m.m10(), m.m11());
    }

    static double max(List<Matrix4f> frames, ToDoubleFunction<Matrix4f> reading) {
        // On an empty list orElseThrow fails the test instead of returning a default.
        return frames.stream().mapToDouble(reading).max().orElseThrow();
    }

    static double min(List<Matrix4f> frames, ToDoubleFunction<Matrix4f> reading) {
        return frames.stream().mapToDouble(reading).min().orElseThrow();
    }

    /** Starts an action, then draws frames until it has played and the crosshair is back at rest. */
    static List<Matrix4f> playAndSettle(Runnable action, int count) {
        // Requiring rest first keeps a leftover animation from passing as this action's movement.
        assertTrue(atRest(HostExample.frame()), "at rest before the action");
        action.run();
        List<Matrix4f> played = frames(count);
        assertTrue(played.stream().anyMatch(m -> !atRest(m)), "the action moves the crosshair");
        // count - 1 is the last frame drawn, so count must cover the whole animation, or this
        // assertion fails.
        assertTrue(atRest(played.get(count - 1)), "back at rest after the action");
        return played;
    }

    @Test
    void walkingSwaysTheCrosshairAndStandingLeavesItAtRest() {
        assertTrue(frames(10).stream().allMatch(GameJobsTest::atRest));
        // With a sideways velocity on the local player, m30 (the x translation) must travel more
        // than 1 px across 45 frames, and the tilt must pass 1 degree each way.
        HostExample.MC.player.setDeltaMovement(new Vec3(0.2, 0.0, 0.0));
        List<Matrix4f> walking = frames(45);
        assertTrue(max(walking, Matrix4f::m30) - min(walking, Matrix4f::m30) > 1.0, "sideways sway");
        assertTrue(max(walking, GameJobsTest::rotation) > 1.0 && min(walking, GameJobsTest::rotation) < -1.0, "tilt both ways");
    }

    @Test
    void airSwingPulsesTheScale() {
        List<Matrix4f> played = playAndSettle(PlayerBus::onAirSwing, 20);
        assertTrue(max(played, GameJobsTest::scaleX) > 1.1);
    }

    @Test
    void hitOnAnEntityKicksTheCrosshair() {
        LivingEntity target = new LivingEntity(HostExample.MC.level);
        // The local player is both arguments of the damage source, so the posted damage is the
        // player's own hit on the target.
        DamageSource attack = new DamageSource(HostExample.MC.player, HostExample.MC.player);
        List<Matrix4f> played = playAndSettle(
                () -> NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(target, attack, 6.0f)), 60);
        assertTrue(max(played, GameJobsTest::scaleX) > 1.03);
        assertTrue(max(played, m -> Math.abs(rotation(m))) > 2.0);
    }

    @Test
    void criticalSpinsWithAScaleDip() {
        LivingEntity target = new LivingEntity(HostExample.MC.level);
        List<Matrix4f> played = playAndSettle(
                () -> NeoForge.EVENT_BUS.post(new CriticalHitEvent(HostExample.MC.player, target, 1.5f, true)), 40);
        // A critical is expected to spin the crosshair past 90 degrees while the y scale dips
        // below 0.95.
        assertTrue(max(played, m -> Math.abs(rotation(m))) > 90.0);
        assertTrue(min(played, GameJobsTest::scaleY) < 0.95);
    }

    @Test
    void jumpStretchesAndLandingSquashes() {
        List<Matrix4f> played = playAndSettle(HostExample::jump, 120);
        int stretch = indexOf(played, m -> scaleY(m) > 1.02);
        int squash = indexOf(played, m -> scaleY(m) < 0.95);
        // indexOf gives -1 when nothing matches. So stretch >= 0 proves a stretch happened, and
        // squash > stretch proves a squash happened after it.
        assertTrue(stretch >= 0 && squash > stretch, "stretch on takeoff, then squash on landing");
        assertTrue(scaleX(played.get(squash)) > 1.0, "the squash widens");
    }

    @Test
    void miningMovesInARhythmAndSettlesAfter() {
        HostExample.startMining();
        // Ticks report the block's progress through the mining mixin; the mining stops before it breaks.
        List<Matrix4f> mining = frames(24);
        assertTrue(max(mining, GameJobsTest::rotation) > 1.0 && min(mining, GameJobsTest::rotation) < -1.0);
        // The destroy flag, the attack key and the bus stop call are all cleared, so no input
        // still reports mining while the 30 settling frames are drawn.
        HostExample.MC.gameMode.isDestroying = false;
        HostExample.MC.options.keyAttack.setDown(false);
        PlayerBus.onMiningStop();
        assertTrue(atRest(frames(30).get(29)));
    }

    @Test
    void blockBreakPlaysAPulse() {
        List<Matrix4f> played = playAndSettle(PlayerBus::onBlockDestroyed, 15);
        assertTrue(max(played, GameJobsTest::scaleX) > 1.02);
    }

    @Test
    void worldLeaveStopsAnAnimationAndTheNextFrameStartsClean() {
        PlayerBus.onAirSwing();
        // The third frame after the swing must still be moving, so the logout has a running
        // animation to stop.
        assertTrue(!atRest(frames(3).get(2)));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertTrue(atRest(HostExample.frame()));
        // The logout is also expected to set the render handler's frame id counter back to 0.
        assertEquals(0L, torvador.xbob.game.api.bus.CrosshairRenderHandler.getCurrentFrameId());
    }

    /**
     * A linear search for the index of the first frame that passes the test, or -1 when none does.
     */
    static int indexOf(List<Matrix4f> frames, java.util.function.Predicate<Matrix4f> test) {
        for (int i = 0; i < frames.size(); i++) {
            if (test.test(frames.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
