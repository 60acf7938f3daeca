/*
 * Drives Edc15Reader over a ScriptedLink, which is passed as both BufferedWire arguments because
 * it is both the SerialLink and the Clock, so every wait runs on simulated time. Each test checks
 * the error message together with the exact bytes written. Those bytes show where the reader
 * stopped and that no retry was sent.
 */
package pl.solrofen.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import devices.Edc15Ecu;

public class Edc15ReaderTest {
    private final ScriptedLink link = new ScriptedLink();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Edc15Reader reader = new Edc15Reader(new BufferedWire(link, link), new Edc15Reader.Events() {
        @Override public void log(String message) {}
        @Override public void progress(int completedBlocks, int blocks, double mainVolts, double programmingVolts) {}
    }, cancelled);

    /**
     * Tampers only with 261-byte replies: it flips the low bit at corruptAt unless that is
     * negative, then cuts the reply to blockLength, for example 100 for a partial block.
     * Corruption comes first, so corruptAt must lie below blockLength to be seen. written is
     * cleared after identify, so the tests count only read traffic.
     */
    private void loadedEcu(int blockLength, int corruptAt) throws IOException {
        Edc15Ecu ecu = new Edc15Ecu(new byte[1024], 12_000, 5_000);
        link.ecu = value -> {
            byte[] answer = ecu.receive(value);
            if (answer.length == 261 && corruptAt >= 0) answer[corruptAt] ^= 1;
            return answer.length == 261 ? Arrays.copyOf(answer, blockLength) : answer;
        };
        reader.identify(1000);
        link.written.reset();
    }

    @Test public void refusesOtherBootstrapIdsBeforeTheLoader() {
        link.ecu = value -> new byte[]{(byte) 0xA5};
        assertEquals("EDC15: bootstrap id A5 is not a C167; loader not sent.",
                assertThrows(IOException.class, () -> reader.identify(1000)).getMessage());
        // The A5 reply stops identify after the single 0 byte.
        assertArrayEquals(new byte[]{0}, link.written.toByteArray());
    }

    @Test public void checksEchoAndLoaderIdChecksum() {
        // Inverts the echo of the first written byte, so 00 comes back as FF; the message counts
        // bytes from 1.
        link.corruptEcho = 0;
        assertEquals("K-Line echo mismatch at byte 1: sent 00, received FF",
                assertThrows(IOException.class, () -> reader.identify(1000)).getMessage());
        link.corruptEcho = -1;
        // ScriptedLink records a byte before asking ecu, so C5 answers a zero that is the second
        // byte sent. The four bytes follow the 34th byte and fail the id checksum.
        link.ecu = value -> value == 0 && link.written.size() == 2 ? new byte[]{(byte) 0xC5}
                : link.written.size() == 34 ? new byte[]{1, 0x22, (byte) 0xAB, 0} : new byte[0];
        assertEquals("EDC15: loader id checksum mismatch; no retry.",
                assertThrows(IOException.class, () -> reader.identify(1000)).getMessage());
    }

    @Test public void wrongBlockChecksumEndsTheReadWithoutRetry() throws IOException {
        loadedEcu(261, 10);
        assertEquals("EDC15: block checksum mismatch at 000000; no retry.",
                assertThrows(IOException.class, () -> reader.read(output, 512)).getMessage());
        // One five-byte request and nothing more; no byte of the bad block reaches output.
        assertArrayEquals(new byte[]{0x52, 0, 0, 0, 0x52}, link.written.toByteArray());
        assertEquals(0, output.size());
    }

    @Test public void partialBlockTimesOutAfterTwoSeconds() throws IOException {
        // Only 100 of 261 bytes arrive, and the clock advances by each read timeout, reaching
        // exactly 2000 ms.
        loadedEcu(100, -1);
        long start = link.now;
        assertEquals("K-Line deadline exceeded", assertThrows(IOException.class, () -> reader.read(output, 256)).getMessage());
        assertEquals(2000, (link.now - start) / 1_000_000L);
        assertEquals(5, link.written.size());
    }

    @Test public void cancelStopsBeforeTheNextRequest() throws IOException {
        loadedEcu(261, -1);
        cancelled.set(true);
        assertThrows(Edc15Reader.Cancelled.class, () -> reader.read(output, 256));
        assertThrows(Edc15Reader.Cancelled.class, () -> reader.identify(1000));
        assertEquals(0, link.written.size());
    }

    @Test public void refusesOutOfRangeRequestsBeforeSending() {
        // 256 and 512 pass elsewhere in this class; these sizes probe zero, a negative, one either
        // side of 256, and past 1 << 20.
        for (int size : new int[]{0, -256, 255, 257, (1 << 20) + 256}) {
            assertThrows(IOException.class, () -> reader.read(output, size));
        }
        assertThrows(IOException.class, () -> reader.identify(0));
        assertThrows(IOException.class, () -> reader.identify(8001));
        assertEquals(0, link.written.size());
    }
}
