package pl.solrofen.protocol;

/**
 * Remembers the latest TX/RX moments and reports whether each is "recent"
 * (within the past 180 ms). Timestamps may be written and read from different
 * threads, hence volatile longs.
 */
public final class TrafficActivity {
    private static final long RECENT_NANOS = 180_000_000L;

    private final Clock clock;
    private volatile long tx = Long.MIN_VALUE;
    private volatile long rx = Long.MIN_VALUE;

    public TrafficActivity(Clock clock) {
        this.clock = clock;
    }

    public void transmitted(int bytes) {
        if (bytes > 0)
            tx = clock.nanos();
    }

    public void received(int bytes) {
        if (bytes > 0)
            rx = clock.nanos();
    }

    /** Bit 0 = TX recent, bit 1 = RX recent. */
    public int flags() {
        // Each volatile is read once, after the clock, so a stamp written in between can lie after
        // now.
        long now = clock.nanos(), t = tx, r = rx;
        return (recent(now, t) ? 1 : 0) | (recent(now, r) ? 2 : 0);
    }

    private boolean recent(long now, long last) {
        // MIN_VALUE means never stamped. The difference form copes with nanosecond wraparound and
        // rejects stamps later than now.
        return last != Long.MIN_VALUE && now - last >= 0 && now - last < RECENT_NANOS;
    }
}
