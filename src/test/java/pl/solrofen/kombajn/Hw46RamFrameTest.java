/*
 * Tests Hw46RamFrame on a ScriptedLink whose clock only advances link.now. Frames come from
 * MobileTransportTest.hw46Frame. The tests show which frames are refused before any byte goes out,
 * that an echo mismatch stops exchange and every later call, and that exchangeProgramWindowed
 * sends the whole frame and counts mismatches instead.
 */
package pl.solrofen.kombajn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import pl.solrofen.protocol.ScriptedLink;

public class Hw46RamFrameTest {
    private final ScriptedLink link = new ScriptedLink();
    private final Hw46RamFrame frame = new Hw46RamFrame(link, new Hw46RamFrame.Time() {
        @Override public long nanos() { return link.now; }
        @Override public void until(long nanos) { link.now = Math.max(link.now, nanos); }
    });

    @Test public void frameRulesRefuseBeforeSending() {
        byte[] good = MobileTransportTest.hw46Frame(1, 2, 3, 4);
        byte[] badChecksum = good.clone();
        // hw46Frame(1, 2, 3, 4) ends with 0x45 (5 + 0x36 + 10); raising it by one breaks only the
        // checksum.
        badChecksum[6]++;
        byte[] notTransfer = MobileTransportTest.hw46Frame(1, 2, 3, 4);
        notTransfer[1] = 0x35;
        // Lowering byte 1 and the checksum by one keeps the sum valid, so only the 0x35 byte is
        // wrong.
        notTransfer[6]--;
        byte[][] refused = {MobileTransportTest.hw46Frame(1, 2, 3), MobileTransportTest.hw46Frame(1), badChecksum, notTransfer,
                MobileTransportTest.hw46Frame(new int[61])};
        for (byte[] bytes : refused) {
            assertTrue(assertThrows(IOException.class, () -> frame.exchange(bytes, 1000)).getMessage().endsWith("; no request sent."));
        }
        assertThrows(IOException.class, () -> frame.exchange(good, 0));
        assertThrows(IOException.class, () -> frame.exchangeProgramWindowed(MobileTransportTest.hw46Frame(1, 2, 3, 4), 1000));
        // Four and six words are refused by the windowed call, while seven work below and fifteen
        // work in MobileTransportTest.
        assertThrows(IOException.class, () -> frame.exchangeProgramWindowed(MobileTransportTest.hw46Frame(1, 2, 3, 4, 5, 6), 1000));
        assertEquals(0, link.written.size());
    }

    @Test public void echoMismatchStopsExchangeForGood() {
        // The echo of byte index 2 comes back wrong, so exchange stops after 3 bytes sent and 2
        // matched.
        link.corruptEcho = 2;
        byte[] bytes = MobileTransportTest.hw46Frame(1, 2, 3, 4);
        assertTrue(assertThrows(IOException.class, () -> frame.exchange(bytes, 1000)).getMessage()
                .startsWith("HW46 RAM local USB loop: TX=3/7, echo=2/7;"));
        assertEquals("HW46 program frame stream faulted; no retry.", assertThrows(IOException.class,
                () -> frame.exchangeProgramWindowed(MobileTransportTest.hw46Frame(1, 2, 3, 4, 5, 6, 7), 1000)).getMessage());
        assertEquals(3, link.written.size());
    }

    @Test public void programWindowCountsEchoMismatches() throws IOException {
        link.corruptEcho = 8;
        byte[] bytes = MobileTransportTest.hw46Frame(1, 2, 3, 4, 5, 6, 7);
        // Index 8 holds word 7, and its echo returns inverted as 0xF8; the 9 is that position
        // counted from 1, followed by the sent and received bytes, while all 10 frame bytes are
        // still written.
        assertArrayEquals(new long[]{1, 1, 9, 7, 7 ^ 0xFF}, frame.exchangeProgramWindowed(bytes, 1000));
        assertEquals(10, link.written.size());
    }
}
