/*
 * Chooses queued receive for EDC16 sessions at 250000 Bd on any port, or at 124800 Bd on an
 * FtdiSerialPort, and for FTDI ports in that mode sets and confirms a 2 ms latency timer.
 */
package pl.solrofen.kombajn;

import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.function.Consumer;

/** EDC16 FTDI policy: queued receive at 250000 Bd, or 124800 Bd on FTDI ports; FTDI latency 2 ms. */
final class Edc16FtdiProfile {
    private Edc16FtdiProfile() {}

    static boolean useQueuedReceive(UsbSerialPort port, boolean edc16, int baud) {
        return edc16 && (baud == 250000 || (baud == 124800 && port instanceof FtdiSerialDriver.FtdiSerialPort));
    }

    static void apply(UsbSerialPort port, boolean edc16, int baud, Consumer<String> log) throws IOException {
        if (!useQueuedReceive(port, edc16, baud)) return;
        // A non-FTDI port at 250000 Bd passes the queued check but gets no latency change.
        if (!(port instanceof FtdiSerialDriver.FtdiSerialPort ftdi)) return;
        ftdi.setLatencyTimer(2);
        // Reading the timer back catches a device that took the write without applying it; the
        // session then stops with an IOException.
        int actual = ftdi.getLatencyTimer();
        if (actual != 2) {
            throw new IOException("FTDI EDC16: nie potwierdzono latencji 2 ms (odczyt=" + actual + "). Sesja zatrzymana.");
        }
        log.accept("FTDI EDC16 USB r8: latencja 2 ms potwierdzona; " + baud + " Bd, 8N1; bez zmiany loadera i sum kontrolnych.");
        log.accept(ftdi.getConfigurationDiagnostics());
    }
}
