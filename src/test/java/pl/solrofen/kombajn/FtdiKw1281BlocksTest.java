/*
 * Unit tests for FtdiKw1281Blocks on a ScriptedLink, with no Android runtime. The Time
 * implementation reads and advances link.now, so waits cost no real time and a test can check how
 * far the clock moved. The cases cover the request allowlist, faults from a wrong complement or
 * echo that also block later calls, the 0x55 sync restart, a repeated length byte on the HEX
 * variant, and a group reply that restarts partway through.
 */
package pl.solrofen.kombajn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import pl.solrofen.protocol.ScriptedLink;

public class FtdiKw1281BlocksTest {
    private final ScriptedLink link = new ScriptedLink();
    private final FtdiKw1281Blocks.Time time = new FtdiKw1281Blocks.Time() {
        @Override public long nanos() { return link.now; }
        // Never moves time backwards; a deadline already past leaves now unchanged.
        @Override public void until(long deadlineNanos) { link.now = Math.max(link.now, deadlineNanos); }
    };

    private static String failure(ThrowingRunnable action) {
        return assertThrows(IOException.class, action).getMessage();
    }

    /** The ECU answers each request byte but the last with its complement, then starts its reply. */
    private void complements(byte[] request, int replyLength) {
        // & binds tighter than ^, so each answer is (b & 0xFF) ^ 0xFF; for 0x29 the answer is
        // 0xD6.
        for (int i = 0; i < request.length - 1; i++) link.answer(0, request[i] & 0xFF ^ 0xFF);
        // The last request byte gets no complement; the reply's length byte follows instead.
        link.answer(0, replyLength);
    }

    @Test public void allowlistRefusesBeforeSending() {
        FtdiKw1281Blocks blocks = new FtdiKw1281Blocks(link, time);
        // Compared with the accepted {4, 1, 0x29, 2, 3}, these have another third byte, a missing
        // group byte, a wrong last byte, a length byte not equal to the count minus one, and a
        // 0x09 block that carries data.
        byte[][] refused = {{4, 1, 0x2A, 0, 3}, {3, 1, 0x29, 3}, {4, 1, 0x29, 2, 4}, {5, 1, 0x29, 2, 3}, {5, 1, 0x09, 0, 0, 3}};
        for (byte[] block : refused) {
            assertEquals("FTDI KW1281 non-read-only/invalid block; no request sent.",
                    failure(() -> blocks.send(block, 1000)));
        }
        assertEquals(0, link.written.size());
        assertTrue(FtdiKw1281Blocks.allowedRequest(0x00, 4) && FtdiKw1281Blocks.allowedRequest(0x06, 4));
    }

    @Test public void complementOrEchoMismatchFaultsForGood() {
        FtdiKw1281Blocks blocks = new FtdiKw1281Blocks(link, time);
        // 0x03 comes back instead of the complement 0xFC, so the exchange stops after one written
        // byte.
        link.answer(0, 0x03);
        assertTrue(failure(() -> blocks.send(new byte[]{3, 1, 9, 3}, 1000))
                .startsWith("FTDI KW1281 local block stopped; no retry. complement mismatch at request byte 0; "));
        assertEquals("FTDI KW1281 local stream faulted; no retry.", failure(() -> blocks.receive(new byte[0], 2, 1000)));
        assertEquals(1, link.written.size());

        ScriptedLink echoLink = new ScriptedLink();
        // Corrupts the echo of byte 0; the message shows 03 arriving inverted, as FC.
        echoLink.corruptEcho = 0;
        FtdiKw1281Blocks echoBlocks = new FtdiKw1281Blocks(echoLink, time);
        assertTrue(failure(() -> echoBlocks.send(new byte[]{3, 1, 9, 3}, 1000))
                .contains("KW1281 echo mismatch: sent 03, received FC"));
    }

    @Test public void syncByteRestartsTheExchange() throws IOException {
        FtdiKw1281Blocks blocks = new FtdiKw1281Blocks(link, time);
        // A 0x55 sync with key bytes 01 8A arrives first; only 0x8A is answered, with its
        // complement 0x75, before the block 03 02 09 03 arrives.
        link.arrive(0, 0x55, 0x01, 0x8A);
        link.answer(0, 0x03).answer(0, 0x02).answer(0, 0x09).answer(0, 0x03);
        assertArrayEquals(new byte[]{3, 2, 9, 3}, blocks.receive(new byte[0], 2, 1000));
        // Complements of 03, 02 and 09 follow 0x75; the final 03 is not complemented.
        assertArrayEquals(new byte[]{0x75, (byte) 0xFC, (byte) 0xFD, (byte) 0xF6}, link.written.toByteArray());
        assertTrue(link.now >= 40_000_000L);
    }

    @Test public void hexAcceptsRepeatedFirstLengthBeforeCounterOne() throws IOException {
        FtdiKw1281Blocks blocks = new FtdiKw1281Blocks(link, time, "HEX HW46");
        link.arrive(0, 0x03);
        link.answer(30, 0x03).answer(0, 0x01).answer(0, 0xF6).answer(0, 0x03);
        // Counter -1 accepts the block's counter 1; the second 0x03, arriving after 30, is taken
        // as a repeat of the length.
        assertArrayEquals(new byte[]{3, 1, (byte) 0xF6, 3}, blocks.receive(new byte[0], -1, 1000));
        assertTrue(blocks.takeRecoveryNotice().startsWith("HEX HW46 KW1281: first block length appeared twice;"));
        // The notice is handed out once and then cleared.
        assertNull(blocks.takeRecoveryNotice());
    }

    /** A group read whose 0xE7 reply restarts after 60 ms with a replacement block. */
    private byte[] groupReadWithRestart(int replacementFirstData) throws IOException {
        FtdiKw1281Blocks blocks = new FtdiKw1281Blocks(link, time);
        byte[] request = {4, 1, 0x29, 2, 3};
        complements(request, 6);
        // The reply runs 6 02 E7 11, then a new length 6 and 02 E7 again; replacementFirstData
        // must repeat the earlier 0x11 for the restart to be accepted.
        link.answer(0, 2).answer(0, 0xE7).answer(0, 0x11).answer(60, 6)
                .answer(0, 2).answer(0, 0xE7).answer(0, replacementFirstData).answer(0, 0x22).answer(0, 0x33).answer(0, 3);
        blocks.send(request, 1000);
        byte[] block = blocks.receive(new byte[0], 2, 2000);
        assertTrue(blocks.takeRecoveryNotice().endsWith("ECU repeats=1"));
        return block;
    }

    @Test public void ecuGroupRestartNeedsTheSamePrefix() throws IOException {
        // With 0x11 the result is the replacement block; with 0x12 the prefix differs at index 3
        // and the read fails.
        assertArrayEquals(new byte[]{6, 2, (byte) 0xE7, 0x11, 0x22, 0x33, 3}, groupReadWithRestart(0x11));
        // The link and its clock are shared, so only the log of written bytes is cleared between
        // the two runs.
        link.written.reset();
        assertTrue(assertThrows(IOException.class, () -> groupReadWithRestart(0x12)).getMessage()
                .contains("KW1281 repeated group prefix mismatch at byte 3; no request retry"));
    }
}
