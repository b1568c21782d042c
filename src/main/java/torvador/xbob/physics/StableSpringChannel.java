package torvador.xbob.physics;

/**
 * 고정 스텝으로 적분되는 단일 스칼라 스프링 채널입니다.
 *
 * <p>{@link FixedStepSpringSolver}가 {@code integrate} 및 {@code computeRender}를 구동합니다.
 */
public class StableSpringChannel {

    private final float stiffness;
    private final float damping;
    /** {@link FixedStepSpringSolver#DRAG_REFERENCE_STEP_SECONDS}에서의 드래그 팩터(0..1). */
    private final float dragAtReferenceStep;
    private final float maxAbs;
    private final float maxVelocity;

    private double current;
    private double previousCurrent;
    private double velocity;
    private double target;

    /** 최신 렌더 알파 보간 값 (previousCurrent와 current 사이). */
    private double renderCurrent;

    public StableSpringChannel(SpringProfile profile) {
        this.stiffness = profile.stiffness();
        this.damping = profile.damping();
        this.dragAtReferenceStep = profile.dragAtReferenceStep();
        this.maxAbs = profile.maxAbs();
        this.maxVelocity = profile.maxVelocity();
        this.current = 0.0;
        this.previousCurrent = 0.0;
        this.velocity = 0.0;
        this.target = 0.0;
        this.renderCurrent = 0.0;
    }

    public StableSpringChannel(SpringProfile profile, double initialCurrent, double initialVelocity, double initialTarget) {
        this(profile);
        // Clamped to the same bounds integrate enforces, so the first step starts in range.
        this.current = clamp(initialCurrent, -maxAbs, maxAbs);
        this.velocity = clamp(initialVelocity, -maxVelocity, maxVelocity);
        this.target = clamp(initialTarget, -maxAbs, maxAbs);
    }

    /** 적분 전 호출되는 패키지 내부 스냅샷. */
    void savePrevious() {
        previousCurrent = current;
    }

    /** 드래그 팩터를 적용하는 패키지 내부 고정 스텝 적분 단계입니다. */
    void integrate(double fixedStepSeconds, double dragFactor) {
        double error = target - current;
        // Unit mass: acceleration is spring force toward the target minus velocity damping.
        double acceleration = error * stiffness - velocity * damping;
        // Velocity is updated before position (semi-implicit Euler), so the new velocity moves
        // current this step.
        velocity += acceleration * fixedStepSeconds;
        velocity *= dragFactor;
        // Velocity is clamped after drag so an impulse or large error cannot exceed maxVelocity.
        velocity = clamp(velocity, -maxVelocity, maxVelocity);
        current += velocity * fixedStepSeconds;
        current = clamp(current, -maxAbs, maxAbs);
        // A non-finite current snaps to target, which setters keep finite because they clamp it.
        if (!Double.isFinite(current)) {
            current = target;
        }
        if (!Double.isFinite(velocity)) {
            velocity = 0.0;
        }
    }

    /** previousCurrent와 current를 alpha로 선형 혼합합니다. */
    void computeRender(double alpha) {
        // alpha 0 gives the value before the step and alpha 1 gives the value after it.
        renderCurrent = previousCurrent * (1.0 - alpha) + current * alpha;
    }

    /** 속도에 즉각적인 임펄스를 더하고 최대 속도로 클램프합니다. */
    public void applyImpulse(double velocityImpulse) {
        velocity += velocityImpulse;
        velocity = clamp(velocity, -maxVelocity, maxVelocity);
    }

    public void setTarget(double t) {
        target = clamp(t, -maxAbs, maxAbs);
    }

    /** 현재 값, 속도, 목표를 한 번에 설정합니다. */
    public void setState(double newCurrent, double newVelocity, double newTarget) {
        this.current = clamp(newCurrent, -maxAbs, maxAbs);
        this.velocity = clamp(newVelocity, -maxVelocity, maxVelocity);
        this.target = clamp(newTarget, -maxAbs, maxAbs);
        // Keep the render value and the blend's start in sync without waiting for a solver step.
        this.previousCurrent = this.current;
        this.renderCurrent = this.current;
    }

    public void reset() {
        current = 0.0;
        // Zeroing previousCurrent too keeps the next blend from interpolating from a stale
        // position.
        previousCurrent = 0.0;
        velocity = 0.0;
        target = 0.0;
        renderCurrent = 0.0;
    }

    /** 목표와의 차이와 속도가 모두 주어진 허용치보다 작으면 {@code true}. */
    public boolean isSettled(double positionEpsilon, double velocityEpsilon) {
        // Both comparisons are strict, so an epsilon of 0 never reports settled.
        return Math.abs(target - current) < positionEpsilon && Math.abs(velocity) < velocityEpsilon;
    }

    float getDragAtReferenceStep() {
        return dragAtReferenceStep;
    }

    public double getCurrent() {
        return current;
    }

    /** {@link #computeRender} 이후에 설정되는 최신 렌더 알파 블렌드 값. */
    public double getRenderCurrent() {
        return renderCurrent;
    }

    public double getVelocity() {
        return velocity;
    }

    public double getTarget() {
        return target;
    }

    public float getStiffness() {
        return stiffness;
    }

    public float getDamping() {
        return damping;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
