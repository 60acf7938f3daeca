/*
 * Exercises MobileTransport end to end under Robolectric. Each test plugs a UsbCable, sometimes
 * wired to an Edc15Ecu, Hw46Ecu or Kw1281Ecu, opens a transport on it and checks the line
 * settings, the adapter listing, the error messages and each protocol job. Events from the
 * transport land in the log and progress lists. onProgress runs after each progress record, so a
 * test can act from inside the read loop. hw46Frame is also used by Hw46RamFrameTest.
 */
package pl.solrofen.kombajn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.Edc15Ecu;
import devices.Hw46Ecu;
import devices.Kw1281Ecu;
import devices.UsbCable;
import pl.solrofen.protocol.Edc15Reader;

/** One test per job, through MobileTransport on the stand-in cables and ECUs. */
@RunWith(RobolectricTestRunner.class)
public class MobileTransportTest {
    /**
     * Gives each test a fresh directory for EDC15 output files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private final List<double[]> progress = new ArrayList<>();
    /**
     * cancelsEdc15ReadBetweenBlocks replaces this to cancel from inside a progress callback; the
     * default does nothing.
     */
    private Runnable onProgress = () -> {};
    private final BridgeEvents events = new BridgeEvents() {
        @Override public void progress(int completedBlocks, int blocks, double mainVolts, double programmingVolts) {
            progress.add(new double[]{completedBlocks, blocks, mainVolts, programmingVolts});
            onProgress.run();
        }
        @Override public void log(String line) { log.add(line); }
    };

    private MobileTransport open(UsbCable cable) throws IOException {
        // Plug number 7 gives device id 1007, as listsSupportedAdaptersOnly shows for 1, 2 and 3;
        // port 1 is refused on these cables.
        UsbDevice device = cable.plug(context, 7, true);
        return new MobileTransport(context, device.getDeviceId(), 0, events);
    }

    /** Length less two, 0x36, words, then the low byte of the sum. */
    static byte[] hw46Frame(int... words) {
        // Example: hw46Frame(1, 2, 3, 4) gives 05 36 01 02 03 04 45, since 5 + 0x36 + 1 + 2 + 3 +
        // 4 = 0x45; the byte casts keep only the low 8 bits of each word and of the sum.
        byte[] frame = new byte[words.length + 3];
        frame[0] = (byte) (frame.length - 2);
        frame[1] = 0x36;
        int sum = (frame[0] & 0xFF) + 0x36;
        for (int i = 0; i < words.length; i++) { frame[i + 2] = (byte) words[i]; sum += words[i]; }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    @Test public void listsSupportedAdaptersOnly() {
        UsbCable.ftdi(null).plug(context, 1, true);
        UsbCable.hex(null).plug(context, 2, true);
        UsbCable.ch340(null).plug(context, 3, true);
        // An unrelated 046D:C52B device is plugged as well and must not be listed.
        new UsbCable(true, 0x046D, 0xC52B, 0x1200, new UsbEndpoint[0], null).plug(context, 4, true);
        // Entries come in label order, not plug order, each in the form device id:port|label.
        assertArrayEquals(new String[]{
                "1003:0|CH340/CH341 • 1A86:7523 • USB 1003 / 1",
                "1001:0|FTDI • 0403:6001 • USB 1001 / 1",
                "1002:0|HEX-USB+CAN / ATmega · K-Line • 0403:FA24 • USB 1002 / 1"}, MobileTransport.devices(context));
    }

    @Test public void opensSessionAndRestoresOnClose() throws IOException {
        UsbCable ftdi = UsbCable.ftdi(null);
        MobileTransport transport = open(ftdi);
        // These are the values the cable holds right after open.
        assertEquals(0x4120, ftdi.divisor);
        assertEquals(8, ftdi.dataFormat);
        assertTrue(ftdi.dtr);
        assertFalse(ftdi.rts);
        assertEquals(1, ftdi.latency);
        assertTrue(log.toString(), log.contains("FTDI: latencja USB 1 ms, przy zamknięciu przywracana."));
        transport.close();
        // Closing puts the cable's latency back to 16 ms.
        assertEquals(16, ftdi.latency);

        UsbCable hex = UsbCable.hex(null);
        MobileTransport hexTransport = open(hex);
        assertEquals(2, hex.latency);
        assertTrue(hex.dtr);
        hexTransport.close();
        assertEquals(16, hex.latency);
        // On the HEX cable, close also drops DTR.
        assertFalse(hex.dtr);
    }

    @Test public void refusesSessionWithoutPermissionAdapterOrPort() {
        UsbDevice denied = UsbCable.ftdi(null).plug(context, 1, false);
        assertEquals("Brak zgody Androida na dostęp USB.", assertThrows(IOException.class,
                () -> new MobileTransport(context, denied.getDeviceId(), 0, events)).getMessage());
        assertEquals("Adapter USB został odłączony.", assertThrows(IOException.class,
                () -> new MobileTransport(context, 1999, 0, events)).getMessage());
        UsbDevice ftdi = UsbCable.ftdi(null).plug(context, 2, true);
        // The plugged cable has only port 0.
        assertEquals("Nieobsługiwany adapter/port USB.", assertThrows(IOException.class,
                () -> new MobileTransport(context, ftdi.getDeviceId(), 1, events)).getMessage());
    }

    @Test public void exchangesRawBytesWithEchoAndAnswer() throws IOException {
        MobileTransport transport = open(UsbCable.ftdi(new Hw46Ecu()));
        byte[] frame = hw46Frame(0x10, 0x20, 0x30, 0x40);
        transport.write(frame, 100);
        // A raw read returns the frame's echo followed by the ECU's 3-byte answer 01 76 77.
        byte[] expected = Arrays.copyOf(frame, frame.length + 3);
        System.arraycopy(new byte[]{0x01, 0x76, 0x77}, 0, expected, frame.length, 3);
        assertArrayEquals(expected, transport.readPacket(100));
        transport.close();
    }

    @Test public void controlsTheLine() throws IOException {
        UsbCable cable = UsbCable.ftdi(null);
        MobileTransport transport = open(cable);
        transport.setParity(2);
        transport.setBaud(9600);
        // setParity(2) changes the format from 0x0008 to 0x0208.
        assertEquals(0x0208, cable.dataFormat);
        assertEquals(0x4138, cable.divisor);
        transport.setBreak(true);
        assertTrue(cable.breakOn);
        transport.setBreak(false);
        transport.setDtr(false);
        transport.setRts(true);
        assertFalse(cable.dtr);
        assertTrue(cable.rts);
        transport.setLatency(5);
        assertEquals(5, cable.latency);
        assertThrows(IOException.class, () -> transport.setLatency(0));
        transport.write(new byte[]{0x11, 0x22}, 100);
        // Both purge and purgeAdapterInput must leave nothing to read after a write whose echo
        // would otherwise arrive.
        transport.purge();
        assertEquals(0, transport.readPacket(20).length);
        transport.write(new byte[]{0x33}, 100);
        transport.purgeAdapterInput();
        assertEquals(0, transport.readPacket(20).length);
        transport.close();
    }

    @Test public void exchangesKw1281BlocksOnFtdiAndHex() throws IOException {
        MobileTransport ftdi = open(UsbCable.ftdi(new Kw1281Ecu()));
        ftdi.enableKw1281Blocks();
        ftdi.writeKw1281Block(new byte[]{4, 0x11, 0x29, 0x02, 3}, 2000);
        // The block counter moves from the request's 0x11 to 0x12; the length byte 15 means 16
        // bytes in all.
        byte[] group = ftdi.readKw1281Block(new byte[0], 0x12, 2000);
        assertArrayEquals(new byte[]{15, 0x12, (byte) 0xE7, 1, 2, 10, 1, 2, 20, 1, 2, 30, 1, 2, 40, 3}, group);
        ftdi.close();

        MobileTransport hex = open(UsbCable.hex(new Kw1281Ecu()));
        hex.setBaud(115_200);
        hex.enableNativeHw46KlineReceive();
        hex.enableKw1281Blocks();
        hex.writeKw1281Block(new byte[]{3, 0x21, 0x09, 3}, 2000);
        // Counter -1 lets the read accept 0x22 after the request's 0x21.
        assertArrayEquals(new byte[]{3, 0x22, 0x09, 3}, hex.readKw1281Block(new byte[0], -1, 2000));
        // This adds up as TX = 4 sent bytes + 3 complements of the reply, and RX = their 7 echoes
        // + the ECU's 3 complements + 4 reply bytes.
        assertTrue(hex.receiveDiagnostics(), hex.receiveDiagnostics().contains("HEX HW46 KW1281 local blocks; TX=7, RX=14;"));
        hex.close();
    }

    @Test public void writesHw46FramesOnHex() throws IOException {
        MobileTransport transport = open(UsbCable.hex(new Hw46Ecu()));
        long[] ram = transport.writeHw46RamFrame(hw46Frame(1, 2, 3, 4), 2000);
        // ram[1] and ram[2] are the 7 bytes sent and echoed; the ECU answer is left for
        // readPacket.
        assertEquals(7, ram[1]);
        assertEquals(7, ram[2]);
        assertArrayEquals(new byte[]{0x01, 0x76, 0x77}, transport.readPacket(100));
        long[] program = transport.writeHw46ProgramFrame(hw46Frame(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15), 2000);
        // A leading 1 and then zeros: the 18-byte frame went out with no echo mismatch counted.
        assertArrayEquals(new long[]{1, 0, 0, 0, 0}, program);
        assertArrayEquals(new byte[]{0x01, 0x76, 0x77}, transport.readPacket(100));
        transport.close();
    }

    @Test public void streamsEdc16MemoryFromTheQueue() throws IOException {
        UsbCable cable = UsbCable.ftdi(null);
        MobileTransport transport = open(cable);
        transport.enableMemoryReceive();
        transport.setBaud(124_800);
        // Setting 124800 Bd with memory receive enabled puts the latency at 2 ms instead of 1.
        assertEquals(2, cable.latency);
        assertTrue(log.toString(), log.contains("FTDI EDC16 USB r8: latencja 2 ms potwierdzona; 124800 Bd, 8N1; bez zmiany loadera i sum kontrolnych."));
        transport.write(new byte[]{0x35, 0x01}, 100);
        // With no ECU attached the cable returns only the echo, taken here from the receive queue.
        assertArrayEquals(new byte[]{0x35, 0x01}, transport.readPacket(1000));
        assertTrue(transport.receiveDiagnostics().startsWith("USB UART 124800 Bd; RX=queued, receiver=RUNNING, received=2 B"));
        transport.prepareEdc16KlineWriteReconnect();
        transport.write(new byte[]{0x36}, 100);
        transport.purge();
        // After prepareEdc16KlineWriteReconnect, purge still discards the echo of 0x36.
        assertEquals(0, transport.readPacket(20).length);
        transport.close();
    }

    @Test public void reportsDiagnosticsAndAdapterKind() throws IOException {
        MobileTransport ftdi = open(UsbCable.ftdi(null));
        assertEquals(0, ftdi.activityFlags());
        ftdi.setBreak(true);
        ftdi.write(new byte[]{0x55}, 100);
        ftdi.readPacket(20);
        // A break, one write and one read raise the activity flags from 0 to 3.
        assertEquals(3, ftdi.activityFlags());
        assertEquals("USB UART 10400 Bd; RX=synchronous; FTDI reported RX flags=10 (02=overrun,04=parity,08=framing,10=break; "
                + "zero does not rule out corruption). FTDI config: 10400 Bd, divisor=04120, format=0008, latency=1 ms.",
                ftdi.receiveDiagnostics());
        assertTrue(ftdi.isFtdi() && !ftdi.isHex() && !ftdi.isCh340());
        ftdi.close();
        MobileTransport ch340 = open(UsbCable.ch340(null));
        assertTrue(ch340.isCh340() && !ch340.isFtdi() && !ch340.isHex());
        assertTrue(ch340.receiveDiagnostics().endsWith("; UART error flags are not available from this backend."));
        ch340.close();
        MobileTransport hex = open(UsbCable.hex(null));
        // A HEX adapter also counts as FTDI.
        assertTrue(hex.isHex() && hex.isFtdi());
        hex.close();
    }

    @Test public void identifiesAndReadsEdc15FlashToFile() throws IOException {
        byte[] image = new byte[64 * 1024];
        // Seed 15 makes the 64 KiB image the same on every run; 65536 / 256 gives 256 blocks and
        // 256 progress calls.
        new Random(15).nextBytes(image);
        MobileTransport transport = open(UsbCable.ftdi(new Edc15Ecu(image, 12_100, 5_020)));
        // 01:22AB is the flash id taken from the loader's reply.
        assertEquals("EDC15 C167 BSL C5, flash 01:22AB", transport.identifyEdc15(2000, events));
        File output = folder.newFile();
        String result = transport.readEdc15(output.getPath(), image.length, events);
        assertArrayEquals(image, Files.readAllBytes(output.toPath()));
        assertTrue(result, result.startsWith("EDC15 read 65536 B, CRC32 "));
        assertTrue(log.contains(result));
        assertEquals(256, progress.size());
        // The last progress record is block 256 of 256, with the ECU's 12_100 and 5_020 mV read as
        // 12.1 and 5.02 V.
        assertArrayEquals(new double[]{256, 256, 12.1, 5.02}, progress.get(255), 1e-9);
        assertFalse(transport.isReadCancelled());
        transport.close();
    }

    @Test public void cancelsEdc15ReadBetweenBlocks() throws IOException {
        byte[] image = new byte[4096];
        MobileTransport transport = open(UsbCable.ftdi(new Edc15Ecu(image, 12_000, 5_000)));
        transport.identifyEdc15(2000, events);
        // Cancels during the second progress call; the reader checks the flag before block 3 and
        // throws Cancelled.
        onProgress = () -> { if (progress.size() == 2) transport.cancelRead(); };
        File output = folder.newFile();
        assertThrows(Edc15Reader.Cancelled.class, () -> transport.readEdc15(output.getPath(), image.length, events));
        assertTrue(transport.isReadCancelled());
        assertEquals(2, progress.size());
        // Two blocks of 256 bytes were written before the cancel took effect.
        assertEquals(512, output.length());
        transport.close();
    }

    @Test public void verifiesTheBundledLoader() throws IOException {
        // Matches Edc15Loader.SIZE.
        assertEquals(32, MobileTransport.verifyResources());
    }
}
