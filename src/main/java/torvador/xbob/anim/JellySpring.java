package torvador.xbob.anim;

/**
 * 1D "jelly" spring integrator для анимации crosshair.
 *
 * <h3>Семантика параметров</h3>
 * <ul>
 *   <li><b>stiffness</b> — stiffness в НЕПРЕРЫВНОЙ форме [1/с²]. Задаёт угловую
 *       частоту ω₀ = √stiffness (рад/с). Период колебаний = 2π/ω₀.
 *       <br>Примеры: stiffness=144 → ω₀=12 рад/с → период ≈ 0.52 с;
 *                    stiffness=400 → ω₀=20 рад/с → период ≈ 0.31 с.</li>
 *
 *   <li><b>damping</b> — damping в НЕПРЕРЫВНОЙ форме [1/с]. ζ = damping / (2·ω₀),
 *       {@code dampingRatio}. При ζ &lt; 1 — underdamped (колебания), ζ = 1 — критическое,
 *       ζ &gt; 1 — overdamped (медленное).</li>
 *
 *   <li><b>dragPerRefStepAt20fps</b> — экспоненциальный множитель drag на каждые
 *       0.05 с: {@code velocity *= drag ^ (substepDt / 0.05)}. Клампится в [0, 1].
 *       <ul>
 *         <li>1.0 = без drag (только spring forces)</li>
 *         <li>0.90 = сильный drag (быстро затухает)</li>
 *       </ul>
 *       Drag корректно агрегируется по substep'ам дробно.</li>
 *
 *   <li><b>maxAbs</b> — клампит current и target.</li>
 *   <li><b>maxVelocity</b> — клампит velocity (по умолчанию maxAbs · 8).</li>
 * </ul>
 *
 * <h3>Frame-rate-независимая integration</h3>
 * <p>Big {@code frameDt} разбивается на substep'ы {@code h ≤ maxSubStep} (16.7мс ≈ 60Hz).
 * Каждый substep:
 * <pre>
 *   error = target - current
 *   accel = error * stiffness - velocity * damping
 *   velocity += accel * h
 *   velocity *= drag ^ (h / 0.05)
 *   current  += velocity * h
 *   clamps
 * </pre>
 *
 * <p>Используется явный шаг Эйлера (а не RK4).
 *
 * <h3>Numeric safety</h3>
 * <ul>
 *   <li>NaN/Inf в состоянии → sanitize на каждом update; невалидный {@code dt} игнорируется.</li>
 *   <li>{@code frameDt} clamped к maxFrameDelta (100мс) — защита от lag spike / pause.</li>
 *   <li>Settled-детектор ({@link #isSettled()}) с default epsilon = 0.001;
 *       {@link #isSettled(float, float)} принимает свои эпсилоны.</li>
 * </ul>
 */
public class JellySpring {

    /** Reference timestep для drag-нормализации = 20 fps (50 мс). */
    private final float refStepDuration = 0.05f;

    private float current;
    private float velocity;
    private float target;

    private final float stiffness;
    private final float damping;
    private final float dragPerRefStep;
    private final float maxAbs;
    private final float maxFrameDelta;
    private final float maxSubStep;
    private final float maxVelocity;

    /** Default epsilon для {@link #isSettled()} и settle-snap в {@link #update(float)}. */
    private static final float DEFAULT_POSITION_EPSILON = 0.001f;
    private static final float DEFAULT_VELOCITY_EPSILON = 0.001f;

    public JellySpring(float stiffness, float damping, float dragPerRefStepAt20fps, float maxAbs) {
        // Default velocity cap is eight times the position bound; e.g. maxAbs 10 allows speeds up
        // to 80 per second.
        this(stiffness, damping, dragPerRefStepAt20fps, maxAbs, maxAbs * 8.0f);
    }

    public JellySpring(float stiffness, float damping,
                       float dragPerRefStepAt20fps, float maxAbs,
                       float maxVelocity) {
        this.stiffness = stiffness;
        this.damping = damping;
        // Drag outside [0, 1] is clamped, so a value above 1 can never make velocity grow.
        this.dragPerRefStep = Math.max(0.0f, Math.min(1.0f, dragPerRefStepAt20fps));
        this.maxAbs = maxAbs;
        this.maxFrameDelta = 1.0f / 10.0f;            // 100 ms — clamp для lag spikes
        this.maxSubStep = 1.0f / 60.0f;               // 16.7 ms — 60Hz integration
        this.maxVelocity = maxVelocity;
    }

    /**
     * Интегрирует spring на {@code dt} секунд с frame-rate-независимым substep'ом.
     * Безопасен при {@code dt <= 0}, NaN, Inf. После интеграции, если отклонение и
     * velocity меньше default epsilon, current прилипает к target, velocity = 0.
     */
    public void update(float dt) {
        // Non-finite and non-positive steps return before any state changes, so a paused or broken
        // clock never moves the spring and never reaches the sanitize or snap below.
        if (!Float.isFinite(dt) || dt <= 0.0f) return;
        // Capping at 100 ms means a 2 s hitch advances the spring only 0.1 s, so it resumes where
        // it was instead of jumping or blowing up.
        dt = Math.min(dt, this.maxFrameDelta);

        // Equal substeps no longer than 1/60 s; e.g. dt = 0.05 gives ceil(3.0) = 3 steps of about
        // 16.7 ms, and the max with 1 guards a rounding case where the ceiling comes out as zero.
        int steps = Math.max(1, (int) Math.ceil(dt / this.maxSubStep));
        float stepDt = dt / steps;

        for (int i = 0; i < steps; i++) {
            float error = this.target - this.current;

            // ── Spring force + damping (F = k·x − c·v) ──
            float accel = error * this.stiffness - this.velocity * this.damping;

            // ── Euler integration ──
            this.velocity += accel * stepDt;

            // ── Drag (frame-rate-independent: ^(dt/refStep)) ──
            float drag = (float) Math.pow(this.dragPerRefStep, stepDt / this.refStepDuration);
            // Raising the drag to h/0.05 keeps total decay independent of substep count; e.g. drag
            // 0.9 over three 1/60 s steps gives 0.9^(1/3) each, or 0.9 in total.
            this.velocity *= drag;

            // ── Clamp velocity ──
            this.velocity = clamp(this.velocity, -this.maxVelocity, this.maxVelocity);

            // Position uses the velocity already updated this substep (semi-implicit Euler), so
            // reordering these lines changes stability at high stiffness.
            this.current += this.velocity * stepDt;

            // ── Clamp position ──
            this.current = clamp(this.current, -this.maxAbs, this.maxAbs);
        }

        // Runs after the whole loop, so a non-finite value produced in an early substep is carried
        // through the later ones and only repaired here.
        sanitize();

        // Прилипание к target при почти нулевом отклонении и скорости
        if (Math.abs(this.target - this.current) < DEFAULT_POSITION_EPSILON
            && Math.abs(this.velocity) < DEFAULT_VELOCITY_EPSILON) {
            // The snap uses the same thresholds as isSettled(), so after a step that snaps,
            // isSettled() reports true.
            this.current = this.target;
            this.velocity = 0.0f;
        }
    }

    /**
     * Стандартный settled-детектор с эпсилонами 0.001.
     * Идентичен settle-snap в {@link #update(float)}.
     */
    public boolean isSettled() {
        // Uses the same 0.001 thresholds as the snap in update, so after a snapping step the two
        // agree.
        return isSettled(DEFAULT_POSITION_EPSILON, DEFAULT_VELOCITY_EPSILON);
    }

    /** Settled-check со своими tolerance. */
    public boolean isSettled(float positionEpsilon, float velocityEpsilon) {
        // Strict comparisons: an epsilon of zero or below always yields false.
        return Math.abs(this.target - this.current) < positionEpsilon
            && Math.abs(this.velocity) < velocityEpsilon;
    }

    /** Установить полное состояние (с клампами). */
    public void setState(float newCurrent, float newVelocity, float newTarget) {
        this.current = clamp(newCurrent, -this.maxAbs, this.maxAbs);
        this.velocity = clamp(newVelocity, -this.maxVelocity, this.maxVelocity);
        this.target = clamp(newTarget, -this.maxAbs, this.maxAbs);
    }

    /** Сдвигает current и target на {@code delta}, сохраняет velocity. */
    public void shiftCurrentAndTarget(float delta) {
        // Each value is clamped separately, so near the bound the gap between current and target
        // can shrink instead of staying constant.
        this.current = clamp(this.current + delta, -this.maxAbs, this.maxAbs);
        this.target = clamp(this.target + delta, -this.maxAbs, this.maxAbs);
    }

    public float getCurrent() { return this.current; }
    public float getVelocity() { return this.velocity; }
    public float getTarget() { return this.target; }

    public void setTarget(float t) { this.target = clamp(t, -this.maxAbs, this.maxAbs); }
    public void setCurrent(float v) { this.current = clamp(v, -this.maxAbs, this.maxAbs); }

    /** Добавляет импульс к velocity (с клампом по maxVelocity). */
    public void applyImpulse(float velocityImpulse) {
        // The impulse is added before the clamp, so repeated impulses saturate at maxVelocity
        // instead of accumulating.
        this.velocity += velocityImpulse;
        this.velocity = clamp(this.velocity, -this.maxVelocity, this.maxVelocity);
    }

    /** Полный reset (current=0, velocity=0, target=0). */
    public void reset() {
        this.current = 0.0f;
        this.velocity = 0.0f;
        this.target = 0.0f;
    }

    /* ─────────────────────────────────────────────────────────────────────── */
    /* Helpers                                                                  */
    /* ─────────────────────────────────────────────────────────────────────── */

    /** Фабрика: то же, что четырёхаргументный конструктор. */
    public static JellySpring withParams(float stiffness,
                                         float damping,
                                         float drag,
                                         float maxAbs) {
        return new JellySpring(stiffness, damping, drag, maxAbs);
    }

    private void sanitize() {
        // Target is repaired after current, so if both are non-finite, current takes the old
        // invalid target and is only made finite on a later update.
        if (!Float.isFinite(this.current)) this.current = this.target;
        if (!Float.isFinite(this.velocity)) this.velocity = 0.0f;
        if (!Float.isFinite(this.target)) this.target = 0.0f;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
