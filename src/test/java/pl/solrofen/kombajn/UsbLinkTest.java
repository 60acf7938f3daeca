/*
 * Pins UsbLink's receive-mode decisions and MobileTransport's state refusals under Robolectric,
 * using simulated cables plugged into the application context. The port helper builds the driver
 * through UsbLink.driver and takes its first port. The transport test walks one session from
 * fresh, through memory receive, to closed, and checks each exact refusal message on the way.
 */
package pl.solrofen.kombajn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.UsbCable;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Drops all events; the tests assert only on return values and exceptions.
     */
    private final BridgeEvents events = new BridgeEvents() {
        @Override public void progress(int completedBlocks, int blocks, double mainVolts, double programmingVolts) {}
        @Override public void log(String line) {}
    };

    private UsbSerialPort port(UsbCable cable, int address) {
        return UsbLink.driver(cable.plug(context, address, true)).getPorts().get(0);
    }

    @Test public void queuedReceiveAndKw1281BlockReceiveRules() {
        UsbSerialPort ftdi = port(UsbCable.ftdi(null), 1), ch340 = port(UsbCable.ch340(null), 2), hex = port(UsbCable.hex(null), 3);
        // CH340 qualifies at 250000 Bd but not at 124800; FTDI qualifies already at 124800, but
        // not with the second argument false or at 115200.
        assertTrue(UsbLink.useContinuousReceive(ch340, true, 250_000, false));
        assertFalse(UsbLink.useContinuousReceive(ch340, true, 124_800, false));
        assertTrue(UsbLink.useContinuousReceive(ftdi, true, 124_800, false));
        assertFalse(UsbLink.useContinuousReceive(ftdi, false, 250_000, false));
        assertTrue(UsbLink.useContinuousReceive(hex, true, 115_200, true));
        assertFalse(UsbLink.useContinuousReceive(ftdi, true, 115_200, false));

        // On FTDI the accepted range is 1200 to 10400 Bd inclusive, as the 1199 and 10401 misses
        // show, and it needs the second argument false; CH340 is refused at 10400.
        assertTrue(UsbLink.useKw1281BlockReceive(ftdi, false, 1_200, false));
        assertTrue(UsbLink.useKw1281BlockReceive(ftdi, false, 10_400, false));
        assertFalse(UsbLink.useKw1281BlockReceive(ftdi, false, 1_199, false));
        assertFalse(UsbLink.useKw1281BlockReceive(ftdi, false, 10_401, false));
        assertFalse(UsbLink.useKw1281BlockReceive(ftdi, true, 10_400, false));
        assertFalse(UsbLink.useKw1281BlockReceive(ch340, false, 10_400, false));
        // The hex port fails through the four-argument form but passes through the five-argument
        // form when its second and last arguments are true.
        assertFalse(UsbLink.useKw1281BlockReceive(hex, true, 115_200, true));
        assertTrue(UsbLink.useKw1281BlockReceive(hex, true, 115_200, true, true));
        assertFalse(UsbLink.useKw1281BlockReceive(hex, false, 115_200, true, true));

        assertEquals(1, UsbLink.readRequestCount("HEX HW46 K-Line"));
        assertEquals(32, UsbLink.readRequestCount("HEX CAN"));
    }

    @Test public void refusesStreamOperationsInTheWrongState() throws IOException {
        UsbDevice device = UsbCable.ftdi(null).plug(context, 1, true);
        MobileTransport transport = new MobileTransport(context, device.getDeviceId(), 0, events);
        // Before enableMemoryReceive, both calls throw.
        assertThrows(IOException.class, transport::prepareEdc16KlineWriteReconnect);
        assertThrows(IOException.class, transport::enableNativeHw46KlineReceive);
        transport.enableMemoryReceive();
        transport.setBaud(250_000);
        // With memory receive on, purge is refused, and so are KW1281 blocks, even on this FTDI
        // cable.
        assertEquals("Cannot purge an active EDC16 memory stream; reopen the session.",
                assertThrows(IOException.class, transport::purge).getMessage());
        assertEquals("Local KW1281 blocks require ordinary FTDI or verified native HW46 USB RX.",
                assertThrows(IOException.class, transport::enableKw1281Blocks).getMessage());
        transport.close();
        // After close, writes fail with the closed-session message.
        assertEquals("USB session closed.", assertThrows(IOException.class, () -> transport.write(new byte[1], 100)).getMessage());
    }
}
