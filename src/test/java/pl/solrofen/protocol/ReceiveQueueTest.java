/*
 * Checks that ReceiveQueue keeps byte order across a wrap-around and that an overflow becomes a
 * lasting failure.
 */
package pl.solrofen.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import org.junit.Test;

public class ReceiveQueueTest {
    @Test public void wrapsAroundInOrder() throws IOException {
        ReceiveQueue queue = new ReceiveQueue(8);
        byte[] target = new byte[8];
        queue.offer(new byte[]{1, 2, 3, 4, 5, 6});
        assertEquals(5, queue.read(new byte[5], 10));
        // One byte is left, so these seven fill all eight slots and wrap; peak then reports that
        // full 8.
        queue.offer(new byte[]{7, 8, 9, 10, 11, 12, 13});
        assertEquals(8, queue.read(target, 10));
        assertArrayEquals(new byte[]{6, 7, 8, 9, 10, 11, 12, 13}, target);
        assertEquals(0, queue.read(target, 1));
        assertEquals(8, queue.peak());
    }

    @Test public void overflowFailsTheQueueBeforeQueuedData() throws IOException {
        ReceiveQueue queue = new ReceiveQueue(4);
        queue.offer(new byte[]{1, 2, 3});
        // 3 + 2 exceeds 4, so the same exception is rethrown ahead of the 3 queued bytes. A later
        // fail does not replace it, and the rejected 2 bytes are not counted as received.
        IOException overflow = assertThrows(IOException.class, () -> queue.offer(new byte[]{4, 5}));
        assertEquals("USB RX queue overflow; received stream is unconfirmed.", overflow.getMessage());
        assertSame(overflow, assertThrows(IOException.class, () -> queue.read(new byte[4], 10)));
        assertEquals(3, queue.pending());
        queue.fail(new IOException("later"));
        assertSame(overflow, assertThrows(IOException.class, queue::check));
        assertEquals(3, queue.receivedBytes());
    }
}
