package torvador.xbob.frame;

/**
 * Injected monotonic time source for {@link FrameClock}.
 *
 * <p>The no-arg {@link FrameClock} constructor wires {@link System#nanoTime()}.
 * Other implementations can return deterministic, advancing timestamps.</p>
 */
@FunctionalInterface
public interface NanoTimeSource {
    /** @return monotonic nanosecond timestamp (same contract as {@link System#nanoTime()}). */
    long nanoTime();

    /** Time source backed by {@link System#nanoTime()}. */
    static NanoTimeSource system() {
        // Returns a fresh method reference on each call.
        return System::nanoTime;
    }
}
