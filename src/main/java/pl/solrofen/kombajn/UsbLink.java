/*
 * Wraps one port of a USB serial adapter as a SerialLink, choosing a HEX-CAN, FTDI or CH34x driver
 * for each device and offering reads, writes, line control and purging. Reads and writes go
 * straight to the port until a continuous receiver is started. From then on a
 * SerialInputOutputManager pushes incoming packets into a ReceiveQueue, and read, write and purge
 * go through that queue. The constructor opens the port at 10400 baud with DTR high and RTS low,
 * and on FTDI sets a short latency timer whose previous value close() restores. setBaud and the
 * enable methods decide when the receiver starts, and close() undoes the setup step by step.
 */
package pl.solrofen.kombajn;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.HexCanSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import pl.solrofen.protocol.Clock;
import pl.solrofen.protocol.ReceiveQueue;
import pl.solrofen.protocol.SerialLink;
import pl.solrofen.protocol.TrafficActivity;

final class UsbLink implements SerialLink {
    /**
     * One selectable port on a supported device. The port index is zero-based, and toString serves
     * both as the display label and as the sort key in list().
     */
    static final class Choice {
        final UsbDevice device; final int port; final boolean ftdi;
        Choice(UsbDevice device, int port, boolean ftdi) {
            this.device = device; this.port = port; this.ftdi = ftdi;
        }
        @Override public String toString() {
            // The HEX match is checked before the ftdi flag, matching driver(), which tries HexCan
            // first; any other non-FTDI device is labelled CH340/CH341.
            String chip = HexCanSerialDriver.matches(device) ? "HEX-USB+CAN / ATmega · K-Line" : ftdi ? "FTDI" : "CH340/CH341";
            // Example: vendor 0x1234, product 0x5678, device id 1002, port 0 gives "… • 1234:5678
            // • USB 1002 / 1", with the port shown one-based.
            return String.format(Locale.ROOT, "%s • %04X:%04X • USB %d / %d", chip,
                    device.getVendorId(), device.getProductId(), device.getDeviceId(), port + 1);
        }
    }

    private final Consumer<String> log;
    private final UsbSerialPort port;
    private final UsbDeviceConnection connection;
    /**
     * receiver and receiveQueue stay null until startContinuousReceiver runs; a non-null
     * receiveQueue switches read, write and purge into queued mode.
     */
    private SerialInputOutputManager receiver;
    private ReceiveQueue receiveQueue;
    private final boolean hex;
    private boolean continuousReceiveEnabled;
    private boolean edc16KlineWriteReconnect;
    private boolean nativeHw46KlineReceiveEnabled;
    private final TrafficActivity activity = new TrafficActivity(Clock.SYSTEM);
    /**
     * Max packet size of the IN endpoint; it caps each synchronous read and sets the receiver's
     * buffer size.
     */
    private int readPacketSize;
    /**
     * Last applied baud and parity are kept so that setParity and setBaud can each reapply the
     * other's value.
     */
    private int baudRate = 10_400;
    private int parity = UsbSerialPort.PARITY_NONE;
    /**
     * Stays null unless an FTDI port's latency was read in the constructor; close() restores it
     * only when set.
     */
    private Integer oldLatency;

    /**
     * The HexCan check comes first, so a device that also appears in the FTDI table gets the HEX
     * driver. Returns null for an unsupported device; list() skips it and the constructor rejects
     * it.
     */
    static UsbSerialDriver driver(UsbDevice d) {
        if (HexCanSerialDriver.matches(d)) return new HexCanSerialDriver(d);
        int[] ft = FtdiSerialDriver.getSupportedDevices().get(d.getVendorId());
        if (ft != null) for (int p : ft) if (p == d.getProductId()) return new FtdiSerialDriver(d);
        int[] ch = Ch34xSerialDriver.getSupportedDevices().get(d.getVendorId());
        if (ch != null) for (int p : ch) if (p == d.getProductId()) return new Ch34xSerialDriver(d);
        return null;
    }

    /**
     * Builds one Choice per port of each supported device, then sorts by label so the order does
     * not depend on the order of the device map.
     */
    static List<Choice> list(UsbManager m) {
        List<Choice> out = new ArrayList<>();
        for (UsbDevice d : m.getDeviceList().values()) {
            UsbSerialDriver drv = driver(d);
            if (drv == null) continue;
            for (int i = 0; i < drv.getPorts().size(); i++) {
                out.add(new Choice(d, i, drv instanceof FtdiSerialDriver));
            }
        }
        out.sort(Comparator.comparing(Choice::toString));
        return out;
    }

    UsbLink(UsbManager m, UsbDevice d, int portIndex, Consumer<String> log) throws IOException {
        this.log = log;
        // Checks preconditions before anything is opened: Android permission, a recognised driver
        // and a port index inside 0..ports-1.
        if (!m.hasPermission(d)) throw new IOException("Brak zgody Androida na dostęp USB.");
        UsbSerialDriver drv = driver(d);
        if (drv == null || portIndex < 0 || portIndex >= drv.getPorts().size())
            throw new IOException("Nieobsługiwany adapter/port USB.");
        hex = drv instanceof HexCanSerialDriver;
        port = drv.getPorts().get(portIndex);
        connection = m.openDevice(d);
        if (connection == null) throw new IOException("Nie można otworzyć USB. Sprawdź OTG i uprawnienie.");
        // Any failure after the connection is opened lands in the catch, which calls close() to
        // release the port and connection before rethrowing.
        try {
            port.open(connection);
            readPacketSize = port.getReadEndpoint().getMaxPacketSize();
            // A zero or negative packet size would make synchronous reads request no bytes, so it
            // is rejected.
            if (readPacketSize <= 0) {
                throw new IOException("Nieprawidłowy rozmiar pakietu USB IN.");
            }
            // continuousReceiveEnabled is still false here, so this call only sets the UART
            // parameters and never starts a receiver.
            setBaud(10_400);
            port.setDTR(true);
            port.setRTS(false);
            // The old latency is saved before the change, so close(), which also runs from the
            // catch, can restore it even if the confirmation below fails. HEX uses 2 ms and plain
            // FTDI 1 ms, and each is read back to confirm.
            if (port instanceof FtdiSerialDriver.FtdiSerialPort fp) {
                oldLatency = fp.getLatencyTimer();
                int wanted = hex ? 2 : 1;
                fp.setLatencyTimer(wanted);
                if (fp.getLatencyTimer() != wanted)
                    throw new IOException("FTDI nie potwierdził latencji " + wanted + " ms.");
                log.accept((hex ? "HEX K-Line DIRECT" : "FTDI") + ": latencja USB " + wanted
                        + " ms, przy zamknięciu przywracana.");
                if (hex) {
                    log.accept("HEX K-Line AUTO: wykryto kabel ATmega; aplikacja przełączy go lokalnie na czas operacji i po bezpiecznym zakończeniu przywróci tryb inteligentny VCDS.");
                }
            } else log.accept("CH340/CH341: własny sterownik USB; brak ustawień FTDI.");
            log.accept(String.format(Locale.ROOT,
                "USB VID:PID=%04X:%04X, port=%d, RX pakiet=%d B; UART 8N1, DTR=1, RTS=0.",
                d.getVendorId(), d.getProductId(), portIndex + 1, readPacketSize));
        } catch (IOException | RuntimeException e) {
            close(); throw e;
        }
    }

    @Override public int read(byte[] b, int timeout) throws IOException {
        // In queued mode the queue supplies all data, and activity is counted in the listener
        // instead. Otherwise one packet at most is read: with a 4096-byte buffer and 64-byte
        // packets, at most 64 bytes come back.
        ReceiveQueue queue = receiveQueue;
        if (queue != null) return queue.read(b, timeout);
        int n = port.read(b, Math.min(b.length, readPacketSize), timeout);
        activity.received(n);
        return n;
    }
    @Override public void write(byte[] b, int timeout) throws IOException {
        ReceiveQueue queue = receiveQueue;
        // queue.check() runs before the bytes go out, so any exception it throws stops the write.
        if (queue != null) queue.check();
        port.write(b, timeout);
        activity.transmitted(b.length);
    }
    public int activityFlags() { return activity.flags(); }
    public boolean isFtdi() { return port instanceof FtdiSerialDriver.FtdiSerialPort; }
    public boolean isCh340() { return port instanceof Ch34xSerialDriver.Ch340SerialPort; }
    public boolean isHex() { return hex; }
    /**
     * True when Edc16FtdiProfile asks for queued receive, or for HEX at 115200 with continuous
     * receive enabled.
     */
    static boolean useContinuousReceive(UsbSerialPort port, boolean continuousEnabled, int baud, boolean hex) {
        return Edc16FtdiProfile.useQueuedReceive(port, continuousEnabled, baud)
                || (continuousEnabled && hex && baud == 115_200);
    }
    @Override public void setBaud(int b) throws IOException {
        // Parameters are applied before baudRate is updated, so a failed setParameters leaves the
        // stored rate unchanged.
        port.setParameters(b, 8, UsbSerialPort.STOPBITS_1, parity);
        baudRate = b;
        boolean queued = Edc16FtdiProfile.useQueuedReceive(port, continuousReceiveEnabled, b);
        boolean hw46 = continuousReceiveEnabled && hex && b == 115_200;
        // The receiver starts at most once, on the first qualifying baud; later baud changes
        // neither restart nor stop it. Example: HEX after enableMemoryReceive, setBaud(115200)
        // makes hw46 true and starts "HEX CAN".
        if (useContinuousReceive(port, continuousReceiveEnabled, b, hex)
                && receiver == null) {
            if (queued) Edc16FtdiProfile.apply(port, true, b, log);
            startContinuousReceiver(hw46 ? "HEX CAN" : "EDC16 memory");
        }
    }
    /**
     * Only sets the flag; it takes effect on the next setBaud call.
     */
    public void enableMemoryReceive() { continuousReceiveEnabled = true; }
    public void enableNativeHw46KlineReceive() throws IOException {
        // Requires HEX at 115200 with no receiver or queue yet. The native flag is set only after
        // the start succeeds, and the receiver uses a single read request.
        if (!hex || baudRate != 115_200 || receiveQueue != null || receiver != null) {
            throw new IOException("HEX HW46: native K-Line USB receiver cannot start in this adapter state.");
        }
        continuousReceiveEnabled = true;
        startContinuousReceiver("HEX HW46 K-Line");
        nativeHw46KlineReceiveEnabled = true;
    }
    boolean canEnableKw1281BlockReceive() {
        return useKw1281BlockReceive(port, continuousReceiveEnabled, baudRate, hex,
                nativeHw46KlineReceiveEnabled);
    }
    /** Requires the continuous FTDI receiver to be running already. */
    public void prepareEdc16KlineWriteReconnect() throws IOException {
        // Setting edc16KlineWriteReconnect is what lets purge() drain the active queue instead of
        // refusing.
        ReceiveQueue queue = receiveQueue;
        if (!isFtdi() || !continuousReceiveEnabled || queue == null) {
            throw new IOException("EDC16 K-Line: continuous FTDI read session was not established; write not started.");
        }
        queue.check();
        edc16KlineWriteReconnect = true;
    }
    void enableKw1281BlockReceive() throws IOException {
        if (!canEnableKw1281BlockReceive()) {
            throw new IOException("KW1281 local RX profile rejected; no ECU request sent.");
        }
        // In native HW46 mode the receiver must already exist; it is only checked, never started
        // here.
        if (nativeHw46KlineReceiveEnabled) {
            if (receiver == null || receiveQueue == null) {
                throw new IOException("HW46 KW1281 receiver missing; no ECU request sent.");
            }
            receiveQueue.check();
            return;
        }
        // The FTDI KW1281 case starts a receiver without setting continuousReceiveEnabled.
        if (receiver == null) startContinuousReceiver("FTDI KW1281");
    }
    static boolean useKw1281BlockReceive(UsbSerialPort port, boolean continuousEnabled,
            int baud, boolean hex) {
        return useKw1281BlockReceive(port, continuousEnabled, baud, hex, false);
    }
    static boolean useKw1281BlockReceive(UsbSerialPort port, boolean continuousEnabled,
            int baud, boolean hex, boolean nativeHw46KlineReceive) {
        // FTDI only. Example: non-HEX FTDI at 9600 with continuous off gives true, at 19200 gives
        // false; HEX needs native HW46, continuous and exactly 115200.
        if (!(port instanceof FtdiSerialDriver.FtdiSerialPort)) return false;
        return (!hex && !continuousEnabled && baud >= 1_200 && baud <= 10_400)
                || (hex && nativeHw46KlineReceive && continuousEnabled && baud == 115_200);
    }
    private void startContinuousReceiver(String label) throws IOException {
        if (port instanceof FtdiSerialDriver.FtdiSerialPort fp) {
            // Clearing the FTDI error flags first means receiveDiagnostics reports only errors
            // seen after the receiver starts.
            fp.clearReceiveErrorFlags();
        }
        ReceiveQueue queue = new ReceiveQueue(64 * 1024);
        // The queue is published before the receiver starts, so reads switch to it from this point
        // on.
        receiveQueue = queue;
        receiver = new SerialInputOutputManager(port, new SerialInputOutputManager.Listener() {
            @Override public void onNewData(byte[] data) {
                try {
                    queue.offer(data);
                    activity.received(data.length);
                } catch (IOException e) {
                    // A failed offer marks the queue failed before the exception is thrown back
                    // into the receiver's callback.
                    queue.fail(e);
                    throw new IllegalStateException(e);
                }
            }
            @Override public void onRunError(Exception e) {
                // A run error fails the queue permanently; nothing restarts the receiver.
                queue.fail(new IOException("USB receiver stopped; no retry: " + e.getMessage(), e));
            }
        });
        receiver.setReadBufferSize(readPacketSize);
        receiver.setReadTimeout(0);
        int requests = readRequestCount(label);
        receiver.setReadQueue(requests);
        receiver.start();
        // Checked right after start, so a receiver that fails at once is reported here and the log
        // line is skipped.
        queue.check();
        log.accept(label + " USB RX: ciągły odbiór, " + requests
                + " pakiet(y) USB IN w kolejce; kontrola ramek aktywna.");
    }

    static int readRequestCount(String label) {
        // The HW46 K-Line label keeps one USB IN request outstanding; every other label keeps 32.
        return "HEX HW46 K-Line".equals(label) ? 1 : 32;
    }

    public String receiveDiagnostics() {
        StringBuilder out = new StringBuilder();
        out.append("USB UART ").append(baudRate).append(" Bd; RX=");
        ReceiveQueue queue = receiveQueue;
        if (queue == null) out.append("synchronous");
        else {
            out.append("queued, receiver=").append(receiver == null ? "missing" : receiver.getState())
                    .append(", received=").append(queue.receivedBytes()).append(" B")
                    .append(", pending=").append(queue.pending()).append(" B")
                    .append(", peak=").append(queue.peak()).append(" B")
                    .append(", last packet=").append(queue.millisecondsSinceLastPacket()).append(" ms ago");
        }
        // The FTDI flags are printed in hex alongside the port's own configuration text; other
        // backends get a fixed note.
        if (port instanceof FtdiSerialDriver.FtdiSerialPort fp) {
            out.append(String.format(Locale.ROOT,
                    "; FTDI reported RX flags=%02X (02=overrun,04=parity,08=framing,10=break; zero does not rule out corruption). ",
                    fp.getReceiveErrorFlags()))
                    .append(fp.getConfigurationDiagnostics());
        } else {
            out.append("; UART error flags are not available from this backend.");
        }
        return out.toString();
    }
    /**
     * parity is stored only after setParameters succeeds, reusing the current baud.
     */
    public void setParity(int p) throws IOException { port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, p); parity = p; }
    public void setDtr(boolean on) throws IOException { port.setDTR(on); }
    public void setRts(boolean on) throws IOException { port.setRTS(on); }
    public void setLatency(int milliseconds) throws IOException {
        // Allowed only on FTDI with 1..255 ms, then confirmed by reading back. oldLatency is not
        // touched, so close() still restores the value saved in the constructor.
        if (!(port instanceof FtdiSerialDriver.FtdiSerialPort fp)
                || milliseconds < 1 || milliseconds > 255) {
            throw new IOException("HEX: nie można ustawić wymaganej latencji FTDI.");
        }
        fp.setLatencyTimer(milliseconds);
        if (fp.getLatencyTimer() != milliseconds) {
            throw new IOException("HEX: FTDI nie potwierdził latencji " + milliseconds + " ms.");
        }
    }
    @Override public void setBreak(boolean on) throws IOException { port.setBreak(on); activity.transmitted(1); }
    @Override public void purge() throws IOException {
        // In queued mode purging is refused unless prepareEdc16KlineWriteReconnect ran; otherwise
        // it drains the queue through purgeAdapterInput.
        if (receiveQueue != null) {
            if (!edc16KlineWriteReconnect) {
                throw new IOException("Cannot purge an active EDC16 memory stream; reopen the session.");
            }
            purgeAdapterInput();
            return;
        }
        // On HEX FTDI the hardware receive buffer is purged first, leaving the transmit buffer
        // alone.
        if (hex && port instanceof FtdiSerialDriver.FtdiSerialPort) port.purgeHwBuffers(false, true);
        byte[] b = new byte[4096];
        // Drains for up to 300 ms in 20 ms reads and returns on the first empty read; if data
        // keeps arriving the whole time, it throws.
        long deadline = SystemClock.elapsedRealtime() + 300;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (read(b, 20) == 0) return;
        }
        throw new IOException("USB stale odbiera dane przed inicjalizacją. Zamknij inną sesję diagnostyczną.");
    }
    public void purgeAdapterInput() throws IOException {
        ReceiveQueue queue = receiveQueue;
        // Without a queue it falls back to purge(); purge only calls back here when a queue
        // exists, so the two never loop.
        if (queue == null) { purge(); return; }
        byte[] b = new byte[4096];
        long deadline = SystemClock.elapsedRealtime() + 300;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (queue.read(b, 20) == 0) return;
        }
        throw new IOException("HEX: odbiór ECU nie ucichł przed lokalnym przywróceniem trybu kabla.");
    }
    @Override public void close() {
        ReceiveQueue queue = receiveQueue;
        // The queue is failed with a closing error before the receiver stops. Each later step
        // swallows its own exception so the rest still run, and the connection is closed last.
        if (queue != null) queue.fail(new IOException("USB session closed."));
        SerialInputOutputManager manager = receiver;
        if (manager != null) manager.stop();
        try { port.setBreak(false); } catch (Exception ignored) {}
        // DTR is dropped only for HEX, although the constructor raises it on every adapter.
        try { if (hex) port.setDTR(false); } catch (Exception ignored) {}
        if (oldLatency != null) {
            try { ((FtdiSerialDriver.FtdiSerialPort) port).setLatencyTimer(oldLatency); }
            catch (Exception ignored) {}
        }
        try { port.close(); } catch (Exception ignored) {}
        connection.close();
    }
}
