/*
 * Time moves only inside read. A due byte is returned at its arrival time; otherwise the whole
 * timeout is added to now and 0 is returned, so deadlines show as exact simulated milliseconds.
 * Each written byte takes one scripted answer if there is one, else the ecu's reply.
 */
package pl.solrofen.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

import devices.UsbCable;

/**
 * A fake K-Line with its own clock for rule tests: every byte written comes back as echo, then
 * the next scripted answer (or the ECU's) arrives after its delay. Reads hand out one byte each.
 */
public final class ScriptedLink implements SerialLink, Clock {
    public long now;
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** Index of the written byte whose echo comes back inverted; -1 for none. */
    public int corruptEcho = -1;
    public UsbCable.Ecu ecu;
    /**
     * Holds {arrival nanos, byte} pairs in insertion order. read looks only at the head, so a byte
     * added later waits behind earlier ones, whatever its time.
     */
    private final ArrayDeque<long[]> line = new ArrayDeque<>();
    private final ArrayDeque<int[]> answers = new ArrayDeque<>();

    /** Puts bytes on the line delayMs from now. */
    public ScriptedLink arrive(int delayMs, int... bytes) {
        for (int value : bytes) line.add(new long[]{now + delayMs * 1_000_000L, value & 0xFF});
        return this;
    }

    /** The next byte written is answered with these bytes, delayMs after it. */
    public ScriptedLink answer(int delayMs, int... bytes) {
        int[] answer = new int[bytes.length + 1];
        answer[0] = delayMs;
        System.arraycopy(bytes, 0, answer, 1, bytes.length);
        answers.add(answer);
        return this;
    }

    @Override public long nanos() { return now; }

    @Override public void write(byte[] data, int timeoutMs) {
        for (byte value : data) {
            // The echo is queued first, at delay 0. The check runs before the byte is recorded, so
            // corruptEcho 0 means the first byte.
            arrive(0, written.size() == corruptEcho ? value ^ 0xFF : value);
            written.write(value);
            int[] answer = answers.poll();
            if (answer != null) for (int i = 1; i < answer.length; i++) arrive(answer[0], answer[i]);
            else if (ecu != null) for (byte b : ecu.receive(value & 0xFF)) arrive(0, b);
        }
    }

    @Override public int read(byte[] buffer, int timeoutMs) {
        long[] head = line.peek();
        if (head == null || head[0] > now + timeoutMs * 1_000_000L) {
            now += timeoutMs * 1_000_000L;
            return 0;
        }
        // For example, with the head due 5 ms ahead and a timeout of 100, the byte is returned and
        // now moves 5 ms. max keeps now from going back for a byte that was already due.
        now = Math.max(now, head[0]);
        buffer[0] = (byte) line.poll()[1];
        return 1;
    }

    @Override public void setBaud(int baud) {}

    @Override public void setBreak(boolean on) {}

    @Override public void purge() { line.clear(); }

    @Override public void close() {}
}
