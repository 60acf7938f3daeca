// Stand-in: part of a small working replacement for the usb-serial-for-android library, which
// Maven Central does not serve. Written from this project's callers and the FTDI chips' documented
// vendor requests; only the members the project calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** FTDI FT232R driver: one port per USB interface. */
public class FtdiSerialDriver implements UsbSerialDriver {
    private static final int SIO_RESET = 0, SIO_MODEM_CTRL = 1, SIO_SET_BAUD_RATE = 3, SIO_SET_DATA = 4,
            SIO_SET_LATENCY_TIMER = 9, SIO_GET_LATENCY_TIMER = 10;
    private static final int RESET_SIO = 0, PURGE_RX = 1, PURGE_TX = 2;
    /** Line-status bits 02 overrun, 04 parity, 08 framing, 10 break. */
    private static final int LINE_ERRORS = 0x1E;
    /** Eighths of the divisor as the chip encodes them in bits 14 to 16. */
    private static final int[] FRACTION_CODE = {0, 3, 2, 4, 1, 5, 6, 7};

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public FtdiSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) ports.add(new FtdiSerialPort(i));
    }

    /**
     * Matches only the FT232R product 0x6001; the library's FTDI driver also lists its FT2232H,
     * FT4232H, FT232H and FT231X products.
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        return Collections.singletonMap(0x0403, new int[]{0x6001});
    }

    @Override public UsbDevice getDevice() { return device; }

    @Override public List<UsbSerialPort> getPorts() { return ports; }

    protected boolean forceClaimInterface() { return true; }

    protected boolean resetUartOnOpen() { return true; }

    /** Called by open before the interface is claimed. */
    protected void validateBeforeOpen(UsbDeviceConnection connection) throws IOException {}

    public class FtdiSerialPort extends CommonUsbSerialPort {
        private int baudRate, divisor, dataFormat, latency = -1, errorFlags;

        FtdiSerialPort(int portNumber) { super(FtdiSerialDriver.this.device, portNumber); }

        @Override void validate(UsbDeviceConnection connection) throws IOException { validateBeforeOpen(connection); }

        @Override boolean forceClaim() { return forceClaimInterface(); }

        @Override void openChip() throws IOException {
            if (resetUartOnOpen()) control(SIO_RESET, RESET_SIO, index());
        }

        /**
         * Each USB IN packet starts with a modem-status and a line-status byte; they are dropped in
         * place, so only data is returned.
         */
        @Override public int read(byte[] dest, int length, int timeoutMs) throws IOException {
            int count = bulkRead(dest, length, timeoutMs), size = getReadEndpoint().getMaxPacketSize(), out = 0;
            int flags = 0;
            for (int at = 0; at + 2 <= count; at += size) {
                flags |= dest[at + 1] & LINE_ERRORS;
                int data = Math.min(count, at + size) - at - 2;
                System.arraycopy(dest, at + 2, dest, out, data);
                out += data;
            }
            synchronized (this) { errorFlags |= flags; }
            return out;
        }

        @Override public void setParameters(int baud, int dataBits, int stopBits, int parity) throws IOException {
            // Only one stop bit is accepted here; the library's FTDI port also sets two.
            if (baud <= 0 || dataBits < 7 || dataBits > 8 || stopBits != STOPBITS_1 || parity < 0 || parity > 4)
                throw new IllegalArgumentException("Unsupported line setting " + baud + " " + dataBits + " " + stopBits + " " + parity);
            // 3 MHz base clock in eighths: 10400 Bd gives 2308/8 = 288 + 4/8.
            int eighths = (int) Math.round(24_000_000.0 / baud);
            if (eighths < 8 || eighths > 0x3FFF * 8 + 7) throw new IllegalArgumentException("Unsupported baud rate " + baud);
            int encoded = eighths == 8 ? 0 : eighths == 12 ? 1 : (eighths >> 3) | FRACTION_CODE[eighths & 7] << 14;
            int index = device.getInterfaceCount() > 1 ? (encoded >> 8 & 0x100) | index() : encoded >> 16;
            control(SIO_SET_BAUD_RATE, encoded & 0xFFFF, index);
            int format = dataBits | parity << 8;
            control(SIO_SET_DATA, format, index());
            baudRate = baud;
            divisor = encoded;
            dataFormat = format;
        }

        @Override public void setDTR(boolean value) throws IOException { control(SIO_MODEM_CTRL, value ? 0x0101 : 0x0100, index()); }

        @Override public void setRTS(boolean value) throws IOException { control(SIO_MODEM_CTRL, value ? 0x0202 : 0x0200, index()); }

        @Override public void setBreak(boolean value) throws IOException {
            control(SIO_SET_DATA, dataFormat | (value ? 0x4000 : 0), index());
        }

        @Override public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
            if (purgeReadBuffers) control(SIO_RESET, PURGE_RX, index());
            if (purgeWriteBuffers) control(SIO_RESET, PURGE_TX, index());
        }

        public void setLatencyTimer(int milliseconds) throws IOException {
            control(SIO_SET_LATENCY_TIMER, milliseconds, index());
            latency = milliseconds;
        }

        /** Read back from the chip. */
        public int getLatencyTimer() throws IOException {
            return controlIn(SIO_GET_LATENCY_TIMER, 0, index(), 1)[0] & 0xFF;
        }

        /** Line-status error bits gathered from every IN packet since the last clear. */
        public synchronized int getReceiveErrorFlags() { return errorFlags; }

        public synchronized void clearReceiveErrorFlags() { errorFlags = 0; }

        public String getConfigurationDiagnostics() {
            return String.format(Locale.ROOT, "FTDI config: %d Bd, divisor=%05X, format=%04X, latency=%d ms.",
                    baudRate, divisor, dataFormat, latency);
        }

        private int index() { return portNumber + 1; }
    }
}
