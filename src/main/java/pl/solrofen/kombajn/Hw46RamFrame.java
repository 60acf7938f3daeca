/*
 * Sends one request frame at a time over a serial link that echoes back every byte sent, checking
 * each echo before going on, and keeps any bytes that arrive after the final echo as the device's
 * reply. Both exchange methods first validate length, header and additive checksum. They then
 * share the rx buffer, whose next and available cursors mark unread bytes, through readByte and
 * the deadline helper remaining. A pending reply must be drained with takePending before another
 * exchange is accepted. Any failure while sending sets faulted, after which every later exchange
 * is refused.
 */
package pl.solrofen.kombajn;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Locale;

import pl.solrofen.protocol.SerialLink;

/** Serializes the entire HW46 RAM frame, including its final checksum byte. */
final class Hw46RamFrame {
        private final SerialLink link;
        private final Time time;
        /**
         * tx is reused for one-byte writes; rx holds the latest read, and the bytes from next up
         * to available are not yet consumed.
         */
        private final byte[] tx = new byte[1], rx = new byte[4096];
        private int next, available;
        /**
         * Set when a transfer fails and never cleared, so a broken echo stream is not used again.
         */
        private boolean faulted;

        interface Time { long nanos(); void until(long nanos) throws IOException; }
        static final Time SYSTEM = new Time() {
                @Override public long nanos() { return System.nanoTime(); }
                @Override public void until(long nanos) throws IOException {
                        // Busy-waits without sleeping, checking the interrupt flag on each pass so
                        // that an interrupted thread ends the wait with InterruptedIOException.
                        while (nanos() < nanos) {
                                if (Thread.currentThread().isInterrupted())
                                        throw new InterruptedIOException("HW46 RAM thread interrupted; no retry.");
                        }
                }
        };

        Hw46RamFrame(SerialLink link, Time time) {
                this.link = link;
                this.time = time;
        }

        /**
         * Hands back the unread bytes left after an exchange, or null when none remain, and
         * rewinds both cursors so the next read fills rx from the start.
         */
        byte[] takePending() {
                if (next == available) return null;
                byte[] out = Arrays.copyOfRange(rx, next, available);
                available = next = 0;
                return out;
        }

        // Returns {transfers, txBytes, echoBytes, maxTxGapNs, txGapAt, maxEchoWriteSpanNs, maxSingleWriteNs, maxEchoWaitNs, spanNs}.
        long[] exchange(byte[] bytes, int timeoutMs) throws IOException {
                if (faulted) throw new IOException("HW46 RAM frame stream faulted; no retry.");
                if (next != available) throw new IOException("HW46 RAM reply not consumed; no request sent.");
                // Accepts only odd lengths from 5 to 63 whose first byte equals the length minus 2
                // and whose second byte is 0x36; for example, a 7-byte frame must start with 5.
                if (timeoutMs < 1 || timeoutMs > 8000 || bytes == null || bytes.length < 5
                                || bytes.length > 63 || (bytes.length - 3) % 2 != 0
                                || (bytes[0] & 255) != bytes.length - 2
                                || (bytes[1] & 255) != 0x36)
                        throw new IOException("HW46 RAM: invalid bounded word-aligned transferData frame; no request sent.");
                // The last byte must equal the low 8 bits of the sum of all the others: for {3,
                // 0x36, 1, 2, x}, 3+54+1+2 = 60, so x must be 60.
                int sum = 0; for (int i = 0; i < bytes.length - 1; i++) sum += bytes[i] & 255;
                if ((sum & 255) != (bytes[bytes.length - 1] & 255))
                        throw new IOException("HW46 RAM: invalid frame checksum; no request sent.");

                long out = 0, in = 0, start = time.nanos(), deadline = start + timeoutMs * 1_000_000L;
                long maxTxGap = 0, txGapAt = 0, lastWriteStart = 0, lastXferEnd = 0, maxXfer = 0, maxWrite = 0, maxEcho = 0;
                try {
                        for (int i = 0; i < bytes.length; i++) {
                                // Each byte is sent at least 5 ms after the previous echo arrived.
                                if (i > 0) time.until(lastXferEnd + 5_000_000L);
                                // Checked after the pacing wait, so the wait itself counts against
                                // the single whole-frame deadline and can end the exchange.
                                int timeoutLeft = remaining(deadline);
                                long writeStart = time.nanos();
                                if (i > 0) {
                                        long gap = writeStart - lastWriteStart;
                                        if (gap > maxTxGap) { maxTxGap = gap; txGapAt = i + 1; }
                                        // Time from the previous echo to this write.
                                        maxXfer = Math.max(maxXfer, writeStart - lastXferEnd);
                                }
                                tx[0] = bytes[i];
                                link.write(tx, timeoutLeft);
                                long writeEnd = time.nanos();
                                out++;
                                maxWrite = Math.max(maxWrite, writeEnd - writeStart);
                                // Waits for the echo of this byte before the next byte is written,
                                // so at most one byte is in flight.
                                int got = readByte(deadline);
                                lastXferEnd = time.nanos();
                                maxEcho = Math.max(maxEcho, lastXferEnd - writeEnd);
                                if (got != (bytes[i] & 255))
                                        throw new IOException("local echo mismatch at byte " + (i + 1));
                                in++;
                                // Before the last byte, nothing beyond its own echo may be
                                // buffered; after the last byte, any extra bytes are the reply and
                                // stay in rx for takePending.
                                if (i < bytes.length - 1 && next != available)
                                        throw new IOException("unexpected RX before end of RAM request");
                                lastWriteStart = writeStart;
                        }
                        return new long[]{1, out, in, maxTxGap, txGapAt, maxXfer, maxWrite, maxEcho, time.nanos() - start};
                } catch (IOException | RuntimeException e) {
                        // Any failure, including a runtime one, marks the object faulted; the
                        // rethrown message gives counters and timings but never the frame bytes.
                        faulted = true;
                        throw new IOException(String.format(Locale.ROOT,
                                "HW46 RAM local USB loop: TX=%d/%d, echo=%d/%d; max TX gap=%.2f ms; max USB write=%.2f ms; max echo wait=%.2f ms; no retry; data omitted. %s",
                                out, bytes.length, in, bytes.length, maxTxGap / 1e6, maxWrite / 1e6, maxEcho / 1e6, e.getMessage()), e);
                }
        }

        // Writes at most 7 bytes at a time and reads their echoes before the next chunk.
        // Returned counters: {transfers, mismatches, firstBadPosition(1-based), expected, received}.
        long[] exchangeProgramWindowed(byte[] bytes, int timeoutMillis) throws IOException {
                if (faulted) throw new IOException("HW46 program frame stream faulted; no retry.");
                if (next != available) throw new IOException("HW46 program reply not consumed; no request sent.");
                // Requires even lengths from 8 to 254, with the same length byte, 0x36 header and
                // additive checksum rules as exchange.
                if (timeoutMillis < 1 || timeoutMillis > 8000 || bytes == null || bytes.length < 8
                                || bytes.length > 254 || (bytes.length - 6) % 2 != 0
                                || (bytes[0] & 255) != bytes.length - 2
                                || (bytes[1] & 255) != 0x36)
                        throw new IOException("HW46 program: invalid bounded word-aligned transferData frame; no request sent.");
                int sum = 0; for (int i = 0; i < bytes.length - 1; i++) sum += bytes[i] & 255;
                if ((sum & 255) != (bytes[bytes.length - 1] & 255))
                        throw new IOException("HW46 program: invalid frame checksum; no request sent.");

                // firstAt stays 0 when every echo matches. firstExpected and firstReceived are the
                // expected and received bytes at that position.
                long in = 0, mismatches = 0, firstAt = 0, firstExpected = 0, firstReceived = 0;
                long deadline = time.nanos() + timeoutMillis * 1_000_000L;
                int offset = 0, out = 0;
                try {
                        while (offset < bytes.length) {
                                // Chunks hold up to 7 bytes: a 20-byte frame goes out as 7, 7 and
                                // 6, and each chunk is written whole and fully echoed before the
                                // next.
                                int size = Math.min(7, bytes.length - offset);
                                link.write(Arrays.copyOfRange(bytes, offset, offset + size), remaining(deadline));
                                out += size;
                                for (int i = 0; i < size; i++) {
                                        int got = readByte(deadline), expected = bytes[offset + i] & 255;
                                        // A mismatch is counted rather than thrown, so the caller
                                        // learns how many echoes differed, plus the position and
                                        // values of the first one.
                                        if (got != expected) {
                                                if (mismatches == 0) {
                                                        firstAt = offset + i + 1;
                                                        firstExpected = expected;
                                                        firstReceived = got;
                                                }
                                                mismatches++;
                                        }
                                        in++;
                                }
                                // Extra bytes between chunks fail the request, while bytes left
                                // after the final chunk are kept as the reply.
                                if (offset + size < bytes.length && next != available)
                                        throw new IOException("unexpected RX before end of program request");
                                offset += size;
                        }
                        return new long[]{1, mismatches, firstAt, firstExpected, firstReceived};
                } catch (IOException | RuntimeException e) {
                        faulted = true;
                        throw new IOException(String.format(Locale.ROOT,
                                "HW46 program local USB loop: TX=%d/%d, echo=%d/%d; no retry; data omitted. %s",
                                out, bytes.length, in, bytes.length, e.getMessage()), e);
                }
        }

        /**
         * Converts the time left to whole milliseconds rounded up and capped at 8000, so 2,500,000
         * ns gives 3. It throws on interrupt or once the deadline has passed.
         */
        private int remaining(long deadline) throws IOException {
                if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("RAM upload interrupted");
                long left = deadline - time.nanos();
                if (left <= 0) throw new IOException("RAM frame deadline exceeded");
                return (int) Math.min(8000, (left + 999_999) / 1_000_000);
        }

        private int readByte(long deadline) throws IOException {
                while (next == available) {
                        // Each read waits at most 100 ms so the interrupt and deadline checks in
                        // remaining run often; a read that returns zero bytes just loops.
                        available = link.read(rx, Math.min(100, remaining(deadline)));
                        next = 0;
                        if (available < 0 || available > rx.length) throw new IOException("invalid USB read count");
                }
                // Rechecks the deadline even when a byte is ready, so a byte that arrives too late
                // still fails the transfer.
                remaining(deadline);
                return rx[next++] & 255;
        }
}
