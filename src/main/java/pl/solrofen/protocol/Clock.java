/*
 * Supplies the nanosecond readings that BufferedWire turns into deadlines.
 */
package pl.solrofen.protocol;

/** Monotonic time source in nanoseconds; tests may pass their own. */
public interface Clock {
    Clock SYSTEM = System::nanoTime;

    long nanos();
}
