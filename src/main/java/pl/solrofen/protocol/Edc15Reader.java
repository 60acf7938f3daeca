/*
 * Drives an EDC15 over a BufferedWire in two steps. identify wakes the bootstrap loader, uploads
 * Edc15Loader's image and checks a 4-byte id. read then requests the flash block by block and
 * streams it to an OutputStream. The shared AtomicBoolean is polled before each step, so a cancel
 * set from elsewhere takes effect at the next block, not in the middle of a transfer. Each
 * accepted block is written out, added to a running CRC32 and reported through Events together
 * with its two voltages.
 */
package pl.solrofen.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

/**
 * EDC15 flash read over the K-Line: the C167 is started in bootstrap mode, takes the bundled
 * loader, then answers 256-byte blocks with both supply voltages and a checksum.
 */
public final class Edc15Reader {
    /** Log lines and per-block progress. */
    public interface Events {
        void log(String message);
        void progress(int completedBlocks, int blocks, double mainVolts, double programmingVolts);
    }

    /** Thrown when the shared cancel flag is set before a step. */
    public static final class Cancelled extends IOException {
        Cancelled() { super("EDC15: read cancelled."); }
    }

    private static final int BLOCK = 256;
    /**
     * 1 << 20 is 1 MiB, or 4096 blocks; the top offset 0xFFF00 still fits the three address bytes
     * of a request.
     */
    private static final int MAX_SIZE = 1 << 20;
    private static final int BLOCK_TIMEOUT_MS = 2000;
    private static final int READ_BLOCK = 0x52;

    private final BufferedWire wire;
    private final Events events;
    private final AtomicBoolean cancelled;

    public Edc15Reader(BufferedWire wire, Events events, AtomicBoolean cancelled) {
        this.wire = wire;
        this.events = events;
        this.cancelled = cancelled;
    }

    /** Bootstrap id, loader upload and the loader's flash id, all within timeoutMs. */
    public String identify(int timeoutMs) throws IOException {
        checkCancelled();
        // The one deadline covers the whole identify, the loader upload included.
        if (timeoutMs < 1 || timeoutMs > 8000) throw new IOException("EDC15 invalid bounded request; no request sent.");
        long deadline = wire.deadline(timeoutMs);
        wire.purge();
        // The next byte after this zero byte's echo is the bootstrap id.
        wire.send(new byte[]{0}, deadline);
        int bootstrap = wire.readByte(deadline);
        // A C167 answers C5, or D5 for its later steppings.
        if (bootstrap != 0xC5 && bootstrap != 0xD5) {
            throw new IOException(String.format(Locale.ROOT,
                    "EDC15: bootstrap id %02X is not a C167; loader not sent.", bootstrap));
        }
        checkCancelled();
        wire.send(Edc15Loader.bundled(), deadline);
        byte[] id = new byte[4];
        wire.read(id, deadline);
        // The fourth id byte must equal the low 8 bits of the sum of the first three; for id 01 22
        // AB that is 0xCE.
        if (sum(id, 3) != (id[3] & 0xFF)) throw new IOException("EDC15: loader id checksum mismatch; no retry.");
        String line = String.format(Locale.ROOT, "EDC15 C167 BSL %02X, flash %02X:%02X%02X",
                bootstrap, id[0] & 0xFF, id[1] & 0xFF, id[2] & 0xFF);
        events.log(line);
        return line;
    }

    /** Reads size bytes from offset 0 into output, one 256-byte block at a time, with no retry. */
    public String read(OutputStream output, int size) throws IOException {
        if (size <= 0 || size % BLOCK != 0 || size > MAX_SIZE) {
            throw new IOException("EDC15: read size " + size + " is not a multiple of 256 up to 1 MiB; no request sent.");
        }
        int blocks = size / BLOCK;
        // 261 bytes: 256 data bytes, then the main and programming voltages as big-endian
        // millivolts at 256 and 258, then a checksum at 260.
        byte[] answer = new byte[BLOCK + 5];
        CRC32 crc = new CRC32();
        for (int block = 0; block < blocks; block++) {
            checkCancelled();
            int offset = block * BLOCK;
            // For block 1 the offset is 0x000100, giving 52 00 01 00 and checksum 0x53.
            byte[] request = {READ_BLOCK, (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset, 0};
            request[4] = (byte) sum(request, 4);
            // Each block gets its own 2000 ms deadline, which must cover the request's echo and
            // the full answer.
            long deadline = wire.deadline(BLOCK_TIMEOUT_MS);
            wire.send(request, deadline);
            wire.read(answer, deadline);
            // The checksum covers the data and both voltage words; on a mismatch nothing of this
            // block has been written yet.
            if (sum(answer, BLOCK + 4) != (answer[BLOCK + 4] & 0xFF)) {
                throw new IOException(String.format(Locale.ROOT,
                        "EDC15: block checksum mismatch at %06X; no retry.", offset));
            }
            // Output is written before progress fires, so a cancel set inside the callback still
            // leaves this block in the output.
            output.write(answer, 0, BLOCK);
            crc.update(answer, 0, BLOCK);
            // Example: 12_100 mV, sent as 2F 44, is reported as 12.1 V.
            events.progress(block + 1, blocks, millivolts(answer, BLOCK) / 1000.0, millivolts(answer, BLOCK + 2) / 1000.0);
        }
        // The CRC32 covers the data bytes only, not the voltages or checksums.
        String line = String.format(Locale.ROOT, "EDC15 read %d B, CRC32 %08X", size, crc.getValue());
        events.log(line);
        return line;
    }

    private void checkCancelled() throws Cancelled {
        if (cancelled.get()) throw new Cancelled();
    }

    /** Low 8 bits of the sum of the first count bytes. */
    private static int sum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) sum += bytes[i] & 0xFF;
        return sum & 0xFF;
    }

    private static int millivolts(byte[] bytes, int at) {
        // << binds tighter than &, and & tighter than |, so this is (high << 8) | low.
        return (bytes[at] & 0xFF) << 8 | bytes[at + 1] & 0xFF;
    }
}
