/*
 * Exchanges KW1281 blocks one byte at a time over a SerialLink. Each written byte is read back as
 * its echo, each non-final byte is acknowledged by its complement (XOR 0xFF), and writes wait a
 * set time after the last received byte. send writes a request and checks the ECU's complements,
 * while receive reads the reply and answers with complements. Both share the rx buffer with its
 * next/available cursors, receivedAt, and groupReply, which send sets for the following receive.
 * Any failure faults the instance for good.
 */
package pl.solrofen.kombajn;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Locale;

import pl.solrofen.protocol.SerialLink;

/** KW1281 block exchange over a serial link with per-byte echo and complement checks. */
final class FtdiKw1281Blocks {
    /**
     * All timing goes through this interface: nanos reads the clock and until waits for an
     * absolute nanosecond deadline.
     */
    interface Time { long nanos(); void until(long deadlineNanos) throws IOException; }

    /**
     * Default clock; until spins instead of sleeping and checks the interrupt flag without
     * clearing it.
     */
    static final Time SYSTEM = new Time() {
        @Override public long nanos() { return System.nanoTime(); }
        @Override public void until(long deadline) throws IOException {
            while (nanos() < deadline) {
                // Busy wait that still stops on thread interruption.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("KW1281 interrupted");
                }
            }
        }
    };

    private final SerialLink link;
    private final Time time;
    private final String adapter;
    private final byte[] tx = new byte[1];
    /**
     * Bytes from next up to available have been read from USB but not consumed; readByte refills
     * only once they are all used.
     */
    private final byte[] rx = new byte[4096];
    /**
     * A length byte of at most 255 plus the terminator stored at frame[length] fits in 256 bytes.
     */
    private final byte[] frame = new byte[256];
    /**
     * Ring of the last 384 sent and received bytes, with times relative to started.
     */
    private final long[] traceTime = new long[384];
    private final int[] traceValue = new int[384];
    private int next;
    private int available;
    private int traceNext;
    private int traceCount;
    private long txCount;
    private long rxCount;
    private long maxWrite;
    private long maxRead;
    private long maxResponseDelay;
    private long receivedAt;
    private long started;
    /**
     * Set by send after a 0x29 request, cleared at the start of the next send and at the end of
     * receive; it enables group-restart handling in receive.
     */
    private boolean groupReply;
    /**
     * Each counter has a reported copy, so takeRecoveryNotice announces each change once.
     */
    private int ecuRestarts;
    private int reportedRestarts;
    private int initialLengthRepeats;
    private int reportedInitialLengthRepeats;
    /**
     * Set by fail and never cleared, so begin refuses every later block.
     */
    private boolean faulted;

    FtdiKw1281Blocks(SerialLink link, Time time) { this(link, time, "FTDI"); }

    FtdiKw1281Blocks(SerialLink link, Time time, String adapter) {
        this.link = link;
        this.time = time;
        this.adapter = adapter;
        started = time.nanos();
    }

    /** Returns the unread received bytes once and clears them, or null if there are none. */
    byte[] takePending() {
        if (next == available) return null;
        byte[] pending = Arrays.copyOfRange(rx, next, available);
        // Resetting both cursors lets a later begin accept these bytes back as its initial input.
        next = available = 0;
        return pending;
    }

    private long begin(byte[] initial, int timeoutMs) throws IOException {
        if (faulted) throw new IOException(adapter + " KW1281 local stream faulted; no retry.");
        // The 1 to 8000 ms range matches the 8000 ms cap in remaining; handed-off bytes must fit
        // in rx.
        if (timeoutMs < 1 || timeoutMs > 8000 || initial == null || initial.length > rx.length) {
            throw new IOException(adapter + " KW1281 invalid bounded request; no USB access.");
        }
        if (initial.length != 0) {
            // Handed-off bytes must not overwrite bytes still unread in the buffer.
            if (next != available) throw new IOException(adapter + " KW1281 overlapping RX owners; no USB access.");
            System.arraycopy(initial, 0, rx, 0, initial.length);
            next = 0;
            available = initial.length;
        }
        // The long multiplication keeps 8000 ms (8e9 ns) from overflowing int.
        return time.nanos() + timeoutMs * 1_000_000L;
    }

    void send(byte[] block, int timeoutMs) throws IOException {
        // A request is 4 or 5 bytes: block[0] is the count of bytes after it, block[2] the
        // command, the last byte 0x03; {0x03, any, 0x09, 0x03} passes.
        if (block == null || block.length < 4 || block.length > 5 || (block[0] & 0xFF) != block.length - 1
                || block[block.length - 1] != 3 || !allowedRequest(block[2] & 0xFF, block.length)) {
            throw new IOException(adapter + " KW1281 non-read-only/invalid block; no request sent.");
        }
        long deadline = begin(new byte[0], timeoutMs);
        try {
            groupReply = false;
            // A late ECU byte must not be merged with the switch to TX.
            if (next != available) throw new IOException("unexpected pending RX before request");
            // The first byte has no previous received byte, so its 5 ms wait counts from the start
            // of send.
            long previousRx = time.nanos();
            for (int i = 0; i < block.length; i++) {
                // Keep a gap of at least 5 ms after the previous received byte.
                time.until(previousRx + 5_000_000L);
                writeEcho(block[i] & 0xFF, deadline);
                // The final 0x03 is not acknowledged, so no complement is read after it.
                if (i < block.length - 1) {
                    int complement = readByte(deadline);
                    if (complement != ((block[i] & 0xFF) ^ 0xFF)) {
                        throw new IOException("complement mismatch at request byte " + i);
                    }
                    // Nothing else may arrive before the next request byte is sent.
                    if (next != available) {
                        throw new IOException(String.format(Locale.ROOT, "unexpected RX %02X before request byte %d",
                                rx[next] & 0xFF, i + 1));
                    }
                }
                // receivedAt is now the time of the complement, or of the echo for the last byte,
                // and paces the next write.
                previousRx = receivedAt;
            }
            // Only 0x29 group reads may see ECU group restarts in the reply.
            groupReply = (block[2] & 0xFF) == 0x29;
        } catch (IOException | RuntimeException ex) {
            // Because fail marks the stream faulted, a failed send cannot be retried on this
            // instance.
            throw fail(ex);
        }
    }

    byte[] receive(byte[] pending, int expectedCounter, int timeoutMs) throws IOException {
        // -1 skips the counter check and is the only value that allows the HEX HW46
        // repeated-length case; 0 to 255 must equal byte 1 of the reply.
        if (expectedCounter < -1 || expectedCounter > 255) {
            throw new IOException(adapter + " KW1281 invalid expected counter; no USB access.");
        }
        long deadline = begin(pending, timeoutMs);
        try {
            int length = readByte(deadline);
            int synchronisations = 0;
            // 0x55 in the length position starts a resync: the low seven bits of the two keywords
            // must combine to 1281 (k1=0x01, k2=0x8A gives (0x0A<<7)+0x01=1281), then k2's
            // complement is sent after 25 ms, at most six times.
            while (length == 0x55) {
                if (++synchronisations > 6) throw new IOException("KW1281 repeated sync limit");
                int k1 = readByte(deadline);
                int k2 = readByte(deadline);
                if (((k2 & 0x7F) << 7) + (k1 & 0x7F) != 1281) {
                    throw new IOException("KW1281 repeated keywords mismatch");
                }
                respond(k2 ^ 0xFF, deadline, 25);
                length = readByte(deadline);
            }
            // length counts the bytes after it, terminator included, so at least counter, title
            // and 0x03 are needed, and the terminator lands at frame[length].
            if (length < 3) throw new IOException("KW1281 invalid block length " + length);
            frame[0] = (byte) length;
            respond(length ^ 0xFF, deadline, 5);
            byte[] groupPrefix = null;
            boolean doubledInitialLength = false;
            int groupRestarts = 0;
            for (int i = 1; i < length; i++) {
                // receivedAt here is the time of the echo of the last acknowledgement, so the gaps
                // below measure how long the ECU paused after it.
                long previousRx = receivedAt;
                int value = readByte(deadline);
                // The HEX HW46 adapter may see the first block length repeated before counter 01.
                if (i == 1 && expectedCounter == -1 && "HEX HW46".equals(adapter) && value == length) {
                    long gap = receivedAt - previousRx;
                    // Only a 25 to 120 ms pause makes a byte equal to length a repeat; otherwise
                    // it is stored as the counter, which -1 leaves unchecked.
                    if (gap >= 25_000_000L && gap <= 120_000_000L) {
                        respond(value ^ 0xFF, deadline, 5);
                        value = readByte(deadline);
                        if (value != 1) throw new IOException(
                                "KW1281 repeated initial length without counter 01");
                        doubledInitialLength = true;
                    }
                }
                if (i == 2 && doubledInitialLength && value != 0xF6) {
                    throw new IOException("KW1281 repeated initial length without ID title F6");
                }
                // A delayed length byte inside a group reply (0xE7) starts a replacement block.
                if (groupReply && expectedCounter >= 0 && i >= 3) {
                    // Restart: the title at frame[2] is 0xE7, and the byte equals length after a
                    // pause of at least 50 ms; the third restart throws.
                    if ((frame[2] & 0xFF) == 0xE7 && value == length && receivedAt - previousRx >= 50_000_000L) {
                        if (++groupRestarts > 2) {
                            throw new IOException("KW1281 ECU group restart limit exceeded; no request retry");
                        }
                        // The prefix keeps the longest partial block seen, frame[0..i), so every
                        // replacement is checked against all bytes received so far.
                        if (groupPrefix == null || i > groupPrefix.length) {
                            groupPrefix = Arrays.copyOf(frame, i);
                        }
                        ecuRestarts++;
                        respond(value ^ 0xFF, deadline, 5);
                        // The loop increment resumes at i = 1, so the next byte is read as the
                        // replacement's counter; frame[0] already equals the repeated length.
                        i = 0;
                        continue;
                    }
                }
                frame[i] = (byte) value;
                if (i == 1 && expectedCounter >= 0 && value != expectedCounter) {
                    throw new IOException(String.format(Locale.ROOT,
                            "KW1281 counter mismatch: expected %02X, received %02X",
                            expectedCounter, value));
                }
                // A replacement block must match the bytes already received before the restart.
                if (groupPrefix != null && i < groupPrefix.length && value != (groupPrefix[i] & 0xFF)) {
                    throw new IOException("KW1281 repeated group prefix mismatch at byte " + i +
                            "; no request retry");
                }
                respond(value ^ 0xFF, deadline, 5);
            }
            // The terminator gets no complement; a length of 3 returns 4 bytes.
            frame[length] = (byte) readByte(deadline);
            if (frame[length] != 3) throw new IOException("KW1281 block terminator mismatch");
            if (doubledInitialLength) initialLengthRepeats++;
            groupReply = false;
            return Arrays.copyOf(frame, length + 1);
        } catch (IOException | RuntimeException ex) {
            throw fail(ex);
        }
    }

    /** Returns a notice once for each new repeated-length or ECU-restart observation, otherwise null. */
    String takeRecoveryNotice() {
        // If both counters changed, the repeated-length notice comes first and the restart notice
        // on the next call.
        if (reportedInitialLengthRepeats != initialLengthRepeats) {
            reportedInitialLengthRepeats = initialLengthRepeats;
            return adapter + " KW1281: first block length appeared twice; counter 01, "
                    + "title F6, echo and final03 checked. No request retry.";
        }
        if (reportedRestarts == ecuRestarts) return null;
        reportedRestarts = ecuRestarts;
        return adapter + " KW1281: ECU repeated a partial group after a transport "
            + "delay. Complete replacement checked (echo, counter, identical prefix, "
            + "final03); partial data discarded. No request retry, reset or memory "
            + "write. ECU repeats=" + ecuRestarts;
    }

    private void respond(int value, long deadline, int targetMs) throws IOException {
        // receivedAt is when the acknowledged byte arrived; maxResponseDelay records how long
        // after it the write actually started.
        long readReturned = receivedAt;
        // Wait the target gap measured from the last received byte.
        time.until(readReturned + targetMs * 1_000_000L);
        maxResponseDelay = Math.max(maxResponseDelay, time.nanos() - readReturned);
        writeEcho(value, deadline);
    }

    private void writeEcho(int value, long deadline) throws IOException {
        tx[0] = (byte) value;
        // remaining throws once the deadline has passed, so no byte is written after it.
        int timeout = remaining(deadline);
        long before = time.nanos();
        // Sent bytes are traced with 0x100 added, which diagnostics shows as T instead of R.
        trace(value | 0x100, before);
        link.write(tx, timeout);
        txCount++;
        maxWrite = Math.max(maxWrite, time.nanos() - before);
        // The first byte received after the write must be the written value itself.
        int echo = readByte(deadline);
        if (echo != value) throw new IOException(String.format(Locale.ROOT,
                "KW1281 echo mismatch: sent %02X, received %02X", value, echo));
    }

    private int readByte(long deadline) throws IOException {
        while (next == available) {
            int timeout = remaining(deadline);
            long before = time.nanos();
            // Poll in steps of at most 100 ms so interruption is noticed promptly.
            available = link.read(rx, Math.min(timeout, 100));
            // A new read replaces the whole buffer; this is safe because the loop only runs when
            // every earlier byte has been consumed.
            next = 0;
            maxRead = Math.max(maxRead, time.nanos() - before);
            // A read returning 0 bytes just loops again until data arrives or remaining throws.
            if (available < 0 || available > rx.length) throw new IOException("invalid USB read count");
        }
        // Re-check interruption and the deadline before accepting the byte.
        remaining(deadline);
        receivedAt = time.nanos();
        int value = rx[next++] & 0xFF;
        rxCount++;
        trace(value, receivedAt);
        return value;
    }

    private int remaining(long deadline) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("KW1281 interrupted");
        long nanos = deadline - time.nanos();
        // An expired deadline is a block failure.
        if (nanos <= 0) throw new IOException("KW1281 block deadline exceeded");
        // Rounds up to whole milliseconds with an 8000 cap: 1.2 ms left gives (1_200_000 +
        // 999_999) / 1_000_000 = 2.
        return (int) Math.min(8_000L, (nanos + 999_999L) / 1_000_000L);
    }

    private IOException fail(Exception cause) {
        faulted = true;
        // diagnostics runs after faulted is set, so the message includes the trace.
        return new IOException(adapter + " KW1281 local block stopped; no retry. "
                + cause.getMessage() + "; " + diagnostics(), cause);
    }

    private void trace(int event, long nanos) {
        traceValue[traceNext] = event;
        traceTime[traceNext] = nanos - started;
        // Once full, new events overwrite the oldest and traceCount stays at 384.
        traceNext = (traceNext + 1) % traceValue.length;
        traceCount = Math.min(traceCount + 1, traceValue.length);
    }

    String diagnostics() {
        StringBuilder out = new StringBuilder(String.format(Locale.ROOT,
                "local blocks; TX=%d, RX=%d; max USB write=%.2f ms; max RX wait=%.2f ms; max response delay=%.2f ms; pending=%d; faulted=%s. Host timing, not wire measurement.",
                txCount, rxCount, maxWrite / 1_000_000.0, maxRead / 1_000_000.0, maxResponseDelay / 1_000_000.0, available - next, faulted));
        if (faulted) {
            out.append(' ').append(adapter).append(" KW1281 local trace (ms):");
            for (int i = 0; i < traceCount; i++) {
                // Walks from the oldest entry: after 400 events traceNext is 16 and traceCount
                // 384, so i = 0 maps to index 16.
                int at = (traceNext - traceCount + i + traceValue.length) % traceValue.length;
                out.append(String.format(Locale.ROOT, " %.1f:%c%02X", traceTime[at] / 1_000_000.0,
                        traceValue[at] > 0xFF ? 'T' : 'R', traceValue[at] & 0xFF));
            }
        }
        return out.toString();
    }

    /** Closed allowlist of read-only KW1281 requests. */
    static boolean allowedRequest(int command, int length) {
        // Only 0x29 carries a fifth byte; 0x00, 0x09 and 0x06 must be exactly 4 bytes.
        return (command == 0x29 && length == 5) || (length == 4 && (command == 0x00 || command == 0x09 || command == 0x06));
    }
}
