package torvador.xbob.animation.airswing;

import torvador.xbob.physics.SpringProfile;

/**
 * 空挥动画资源配置。
 *
 * <p>载体层使用固定时间解析轨迹（不使用二阶弹簧积分）。
 * 残差层使用弹簧，负责连续弹幕的飞圈能量。</p>
 */
public record AirSwingProfile(
        /** 载体正峰时间（秒），默认 0.052 */
        double peakTime,
        /** 载体结束时间（秒），默认 0.112 */
        double carrierEndTime,
        /** 载体峰值形变量，默认 0.160 */
        float peakDelta,
        /** 残差层弹簧配置，默认 k=500, d=22, drag=0.965, maxDelta=0.080, maxVelocity=6.5 */
        SpringProfile residual,
        /** 掉头冲量（载体到达正峰时注入残差层），默认 -0.018 */
        float turnaroundImpulse,
        /** 残差收敛位置距离目标阈值（相对于目标值 0），默认 0.002 */
        float positionEpsilon,
        /** 残差收敛速度阈值（绝对值 / 秒），默认 0.012 */
        float velocityEpsilon) {

    /** 默认配置 */
    public static final AirSwingProfile DEFAULT = new AirSwingProfile(
            0.052, 0.112, 0.160f,
            new SpringProfile(500.0f, 22.0f, SpringProfile.DRAG_STANDARD, 0.080f, 6.5f),
            -0.018f, 0.002f, 0.012f
    );

    /**
     * 构造空挥动画配置，并对非法参数进行自修正。
     *
     * <p>修正规则：若 peakTime 非正数则替换为默认值；carrierEndTime &lt;= peakTime 时自动向后推延；
     * peakDelta 非有限或 &lt;= 0 时替换为默认值；turnaroundImpulse 非有限时替换为默认值；
     * positionEpsilon/velocityEpsilon 非有限或非正数时替换为默认值。</p>
     *
     * @param peakTime 载体正峰时间（秒）
     * @param carrierEndTime 载体结束时间（秒），必须大于 peakTime
     * @param peakDelta 载体峰值形变量，必须为正的有限值
     * @param residual 残差层弹簧配置
     * @param turnaroundImpulse 掉头冲量
     * @param positionEpsilon 残差收敛位置阈值，必须为正的有限值
     * @param velocityEpsilon 残差收敛速度阈值，必须为正的有限值
     */
    public AirSwingProfile {
        // Non-finite peakTime is not caught here, because a NaN fails the <= 0 test and passes
        // through.
        if (peakTime <= 0) peakTime = 0.052;
        // Pushing carrierEndTime to peakTime + 0.060 keeps the falling segment at positive length,
        // so the later division by (end - peak) is never zero.
        if (carrierEndTime <= peakTime) carrierEndTime = peakTime + 0.060;
        // A positive finite value is required; zero or negative values are replaced with the
        // default.
        if (!Float.isFinite(peakDelta) || peakDelta <= 0) peakDelta = 0.160f;
        if (!Float.isFinite(turnaroundImpulse)) turnaroundImpulse = -0.018f;
        // The thresholds must be positive, or a spring at rest would never count as settled.
        if (!Float.isFinite(positionEpsilon) || positionEpsilon <= 0) positionEpsilon = 0.002f;
        if (!Float.isFinite(velocityEpsilon) || velocityEpsilon <= 0) velocityEpsilon = 0.012f;
    }

    /**
     * 委托到残差层阻尼比。
     *
     * @return 残差层阻尼比 ζ
     */
    public double dampingRatio() { return residual.dampingRatio(); }
}
