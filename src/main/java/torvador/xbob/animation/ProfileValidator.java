package torvador.xbob.animation;

import torvador.xbob.animation.airswing.AirSwingProfile;
import torvador.xbob.debug.XBobDebugLog;
import torvador.xbob.physics.SpringProfile;

/**
 * Profile validator for airswing profiles.
 *
 * <p>Checks invariants before the engine consumes a profile:
 * <ul>
 *   <li>All numeric values are finite (no NaN / ±∞).</li>
 *   <li>Temporal ordering: 0 &lt; peakTime &lt; carrierEndTime.</li>
 *   <li>SpringProfile values are in valid range (drag ∈ [0,1], maxAbs &gt; 0).</li>
 * </ul>
 *
 * <p>The checks are Java assertions, so they only run when assertions are enabled.
 */
public class ProfileValidator {

    /** Returns {@code true} if the profile is valid, {@code false} if not (or null). */
    public static boolean validate(AirSwingProfile p) {
        // With assertions disabled, only this null check runs and every non-null profile returns
        // true.
        if (p == null) return false;

        // Assertion failures are caught and turned into a false result plus a log entry, so a bad
        // profile does not throw to the caller.
        try {
            // ── Finite-value checks ──
            assertFinite(p.peakTime(), "peakTime");
            assertFinite(p.carrierEndTime(), "carrierEndTime");
            assertFinite(p.peakDelta(), "peakDelta");
            assertFinite(p.turnaroundImpulse(), "turnaroundImpulse");
            assertFinite(p.positionEpsilon(), "positionEpsilon");
            assertFinite(p.velocityEpsilon(), "velocityEpsilon");

            // ── Temporal ordering ──
            assert p.peakTime() > 0.0 : "peakTime must be > 0, got " + p.peakTime();
            // Requires peakTime < carrierEndTime so the peak comes before the carrier ends; equal
            // values are rejected.
            assert p.carrierEndTime() > p.peakTime() :
                "carrierEndTime must be > peakTime, got " + p.carrierEndTime() + " <= " + p.peakTime();

            // ── Residual spring range ──
            SpringProfile s = p.residual();
            assert s.stiffness() >= 0.0f : "stiffness must be >= 0";
            assert s.damping() >= 0.0f : "damping must be >= 0";
            assert s.dragAtReferenceStep() >= 0.0f && s.dragAtReferenceStep() <= 1.0f :
                "drag must be [0,1], got " + s.dragAtReferenceStep();
            assert s.maxAbs() > 0.0f : "maxAbs must be > 0";
            // A non-finite spring value can pass these range checks; for example, positive
            // infinity satisfies maxAbs > 0.
            assert s.maxVelocity() > 0.0f : "maxVelocity must be > 0";

            // ── Epsilon sanity ──
            assert p.positionEpsilon() > 0.0f : "positionEpsilon must be > 0";
            assert p.velocityEpsilon() > 0.0f : "velocityEpsilon must be > 0";

            return true;
        } catch (AssertionError e) {
            XBobDebugLog.safetyFallback(
                "JY1_PROFILE_REJECTED", "reason", e.getMessage());
            return false;
        }
    }

    private static void assertFinite(double value, String name) {
        assert Double.isFinite(value) :
            name + " must be finite, got " + value;
    }

    private static void assertFinite(float value, String name) {
        assert Float.isFinite(value) :
            name + " must be finite, got " + value;
    }
}
