package pl.solrofen.protocol;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/** Bounded producer/consumer queue for USB IN data and failures. */
public final class ReceiveQueue {
    private final byte[] data;
    private int head;
    private int size;
    private IOException failure;
    private int peak;
    private long receivedBytes;
    private long lastOfferNanos;

    /** Creates a queue with fixed receive capacity. */
    public ReceiveQueue(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Receive capacity");
        data = new byte[capacity];
    }

    /**
     * Copies received data into the circular buffer.
     *
     * @throws IOException when a queued failure exists or when overflow happens.
     */
    public synchronized void offer(byte[] bytes) throws IOException {
        check();
        // An offer that does not fit is rejected whole and becomes the stored failure, so nothing
        // is copied and every later offer and read throws it.
        if (bytes.length > data.length - size) {
            fail(new IOException("USB RX queue overflow; received stream is unconfirmed."));
            check();
        }
        // The tail wraps. With capacity 8, head 6 and size 1, tail is 7, so a 3-byte offer puts 1
        // byte at index 7 and 2 at index 0.
        int tail = (head + size) % data.length;
        int first = Math.min(bytes.length, data.length - tail);
        System.arraycopy(bytes, 0, data, tail, first);
        System.arraycopy(bytes, first, data, 0, bytes.length - first);
        size += bytes.length;
        peak = Math.max(peak, size);
        receivedBytes += bytes.length;
        lastOfferNanos = System.nanoTime();
        notifyAll();
    }

    /**
     * Reads any available bytes, blocking until data, failure, interrupt, or
     * deadline.
     */
    public synchronized int read(byte[] target, int timeoutMs) throws IOException {
        if (target.length == 0 || timeoutMs <= 0) throw new IllegalArgumentException("Receive range/timeout");

        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        for (;;) {
            // A stored failure is thrown before buffered bytes are returned, so data still queued
            // is never handed out after a failure.
            check();
            if (size > 0) {
                int count = Math.min(size, target.length);
                int first = Math.min(count, data.length - head);
                System.arraycopy(data, head, target, 0, first);
                System.arraycopy(data, 0, target, first, count - first);
                head = (head + count) % data.length;
                size -= count;
                return count;
            }
            // Remaining time is recomputed on every pass, so early or unrelated wakeups cannot
            // stretch the total wait. A return of 0 means the deadline passed.
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) return 0;
            try {
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            } catch (InterruptedException exception) {
                // Restores the interrupt status that InterruptedException clears.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("USB RX wait interrupted.");
            }
        }
    }

    /** Records the first receive failure; later ones are ignored. */
    public synchronized void fail(IOException exception) {
        if (failure == null) failure = exception;
        notifyAll();
    }

    /** Throws the stored receive failure, if one exists. */
    public synchronized void check() throws IOException {
        // The same exception instance is thrown on every call.
        if (failure != null) throw failure;
    }

    /** Returns the current buffered byte count. */
    public synchronized int pending() { return size; }

    /** Returns the maximum observed buffered byte count. */
    public synchronized int peak() { return peak; }

    /** Returns the cumulative received byte counter. */
    public synchronized long receivedBytes() { return receivedBytes; }

    /** Returns milliseconds since the last offer, or -1 if nothing was offered yet. */
    public synchronized long millisecondsSinceLastPacket() {
        return lastOfferNanos == 0L ? -1L : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastOfferNanos);
    }
}
