/*
 * Buffers bytes from a SerialLink so callers can take them one at a time, each against an absolute
 * deadline taken from the injected Clock. send writes a whole array and then consumes the same
 * number of bytes through readByte, comparing each one with what was written, so the echo never
 * reaches later reads. read fills an array the same way. Every link call first goes through
 * remaining, which throws on interruption or an expired deadline and turns the time left into a
 * bounded millisecond timeout.
 */
package pl.solrofen.protocol;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;

/**
 * Byte reads against absolute deadlines over the link's packet reads, and sends whose K-Line echo
 * is checked byte by byte.
 */
public final class BufferedWire {
    private final SerialLink link;
    private final Clock clock;
    /**
     * A single link read always fills this from index 0, and a reported count larger than the
     * array is rejected.
     */
    private final byte[] rx = new byte[4096];
    /**
     * rx[next..available) holds bytes read but not yet consumed.
     */
    private int next;
    private int available;

    public BufferedWire(SerialLink link, Clock clock) {
        this.link = link;
        this.clock = clock;
    }

    /** Absolute deadline timeoutMs from now, in clock nanoseconds. */
    public long deadline(int timeoutMs) {
        // Example: timeoutMs 2000 adds 2_000_000_000 ns; the long literal keeps the product from
        // overflowing int.
        return clock.nanos() + timeoutMs * 1_000_000L;
    }

    /** Drains the link and drops whatever was buffered here. */
    public void purge() throws IOException {
        link.purge();
        next = available = 0;
    }

    /** Sends the bytes, then reads back each one as the K-Line echoes it. */
    public void send(byte[] bytes, long deadline) throws IOException {
        // Bytes still buffered from earlier are compared as echo too, so a leftover byte shows up
        // as a mismatch here.
        link.write(bytes, remaining(deadline));
        for (int i = 0; i < bytes.length; i++) {
            int echo = readByte(deadline);
            if (echo != (bytes[i] & 0xFF)) throw new IOException(String.format(Locale.ROOT,
                    "K-Line echo mismatch at byte %d: sent %02X, received %02X", i + 1, bytes[i] & 0xFF, echo));
        }
    }

    public int readByte(long deadline) throws IOException {
        // A read that returns 0 bytes just loops again; the loop ends only with data or when
        // remaining throws.
        while (next == available) {
            // Polls in steps of at most 100 ms, so the deadline and interruption are rechecked.
            available = link.read(rx, Math.min(100, remaining(deadline)));
            next = 0;
            if (available < 0 || available > rx.length) throw new IOException("invalid USB read count");
        }
        return rx[next++] & 0xFF;
    }

    /** Fills target whole or throws at the deadline. */
    public void read(byte[] target, long deadline) throws IOException {
        for (int i = 0; i < target.length; i++) target[i] = (byte) readByte(deadline);
    }

    private int remaining(long deadline) throws IOException {
        // Interruption is checked before the clock, so an interrupted thread stops even with time
        // left.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("K-Line wait interrupted");
        long left = deadline - clock.nanos();
        // Example: 1 ns left gives (1 + 999_999) / 1_000_000 = 1 ms, so a live deadline never
        // turns into a zero timeout; 8.5 s left gives 8500, which is cut to 8000.
        if (left <= 0) throw new IOException("K-Line deadline exceeded");
        // Whole milliseconds rounded up, capped at 8000.
        return (int) Math.min(8_000L, (left + 999_999L) / 1_000_000L);
    }
}
