// Stand-in: part of a small working replacement for the usb-serial-for-android library, which
// Maven Central does not serve. Written from this project's callers and the CH340's documented
// vendor requests; only the members the project calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** WCH CH340 driver: one port. */
public class Ch34xSerialDriver implements UsbSerialDriver {
    private static final int READ_VERSION = 0x5F, WRITE_REGISTERS = 0x9A, READ_REGISTERS = 0x95,
            SERIAL_INIT = 0xA1, MODEM_CONTROL = 0xA4;
    /** Register pairs: prescaler 12 and divisor 13, line control 18 and 25, break 05 with line control 18. */
    private static final int BAUD_REGISTERS = 0x1312, LINE_REGISTERS = 0x2518, BREAK_REGISTERS = 0x1805;
    private static final int BREAK_OFF = 0x01, TX_ENABLE = 0x80;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public Ch34xSerialDriver(UsbDevice device) {
        this.device = device;
        ports = Collections.singletonList(new Ch340SerialPort());
    }

    /**
     * Lists only the CH340 product 0x7523; the library's driver also matches the CH341A, 0x5523.
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        return Collections.singletonMap(0x1A86, new int[]{0x7523});
    }

    @Override public UsbDevice getDevice() { return device; }

    @Override public List<UsbSerialPort> getPorts() { return ports; }

    public class Ch340SerialPort extends CommonUsbSerialPort {
        private boolean dtr, rts;

        Ch340SerialPort() { super(Ch34xSerialDriver.this.device, 0); }

        @Override void openChip() throws IOException {
            controlIn(READ_VERSION, 0, 0, 2);
            control(SERIAL_INIT, 0, 0);
        }

        /** The CH340 sends no status bytes: every byte read is data. */
        @Override public int read(byte[] dest, int length, int timeoutMs) throws IOException {
            return bulkRead(dest, length, timeoutMs);
        }

        @Override public void setParameters(int baud, int dataBits, int stopBits, int parity) throws IOException {
            // Only one stop bit is accepted here; the library's CH34x port also sets two.
            if (baud <= 0 || dataBits < 5 || dataBits > 8 || stopBits != STOPBITS_1 || parity < 0 || parity > 4)
                throw new IllegalArgumentException("Unsupported line setting " + baud + " " + dataBits + " " + stopBits + " " + parity);
            // 12 MHz clock divided by 1, 8, 64 or 512 (prescaler 3 to 0), then by 1 to 256.
            int prescaler = 3, divisor = (int) Math.round(12_000_000.0 / baud);
            while (divisor > 256 && prescaler > 0) {
                prescaler--;
                divisor = (int) Math.round(12_000_000.0 / (baud << 3 * (3 - prescaler)));
            }
            if (divisor > 256 || divisor < 2) throw new IllegalArgumentException("Unsupported baud rate " + baud);
            control(WRITE_REGISTERS, BAUD_REGISTERS, (256 - divisor) << 8 | 0x80 | prescaler);
            int[] parityBits = {0x00, 0x08, 0x18, 0x28, 0x38};
            control(WRITE_REGISTERS, LINE_REGISTERS, 0xC0 | dataBits - 5 | parityBits[parity]);
        }

        @Override public void setDTR(boolean value) throws IOException { dtr = value; modemControl(); }

        @Override public void setRTS(boolean value) throws IOException { rts = value; modemControl(); }

        private void modemControl() throws IOException {
            control(MODEM_CONTROL, ~((dtr ? 0x20 : 0) | (rts ? 0x40 : 0)) & 0xFFFF, 0);
        }

        @Override public void setBreak(boolean value) throws IOException {
            byte[] registers = controlIn(READ_REGISTERS, BREAK_REGISTERS, 0, 2);
            int breakRegister = registers[0] & 0xFF, lineControl = registers[1] & 0xFF;
            if (value) { breakRegister &= ~BREAK_OFF; lineControl &= ~TX_ENABLE; }
            else { breakRegister |= BREAK_OFF; lineControl |= TX_ENABLE; }
            control(WRITE_REGISTERS, BREAK_REGISTERS, lineControl << 8 | breakRegister);
        }

        /** The CH340 has no request that empties its buffers. */
        @Override public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) {}
    }
}
