// Stand-in for a USB K-Line cable (a device, not rebuilt): FTDI FT232R 0403:6001, the HEX cable
// 0403:FA24 or a CH340 1A86:7523. It answers the vendor requests the drivers send, keeps what was
// set, and puts every byte the host sends back on the K-Line as echo before the ECU's answer.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class UsbCable {
    /** An ECU on the K-Line: gets each byte the host sends, gives back its answer, maybe empty. */
    public interface Ecu { byte[] receive(int value); }

    static final Map<String, UsbCable> PLUGGED = new ConcurrentHashMap<>();

    final boolean ftdi;
    private final int vendorId, productId, bcdDevice;
    private final UsbEndpoint[] endpoints;
    private final Ecu ecu;
    /**
     * The line buffer grows without bound, whereas a real chip's receive buffer is finite, so
     * bytes the host never reads are not lost or overrun here.
     */
    private final ArrayDeque<Byte> line = new ArrayDeque<>();
    private final int[] registers = new int[256];
    public volatile boolean dtr, rts, breakOn;
    public volatile int latency = 16, divisor, dataFormat;

    public UsbCable(boolean ftdi, int vendorId, int productId, int bcdDevice, UsbEndpoint[] endpoints, Ecu ecu) {
        this.ftdi = ftdi;
        this.vendorId = vendorId;
        this.productId = productId;
        this.bcdDevice = bcdDevice;
        this.endpoints = endpoints;
        this.ecu = ecu;
        registers[0x05] = 0x01;
    }

    public static UsbEndpoint bulk(int address, int size) { return new UsbEndpoint(address, 2, size, 0); }

    public static UsbCable ftdi(Ecu ecu) {
        return new UsbCable(true, 0x0403, 0x6001, 0x0600, new UsbEndpoint[]{bulk(0x81, 64), bulk(0x02, 64)}, ecu);
    }

    public static UsbCable hex(Ecu ecu) {
        return new UsbCable(true, 0x0403, 0xFA24, 0x0600, new UsbEndpoint[]{bulk(0x81, 64), bulk(0x02, 64)}, ecu);
    }

    public static UsbCable ch340(Ecu ecu) {
        return new UsbCable(false, 0x1A86, 0x7523, 0x0254,
                new UsbEndpoint[]{bulk(0x82, 32), bulk(0x02, 32), new UsbEndpoint(0x81, 3, 8, 1)}, ecu);
    }

    /** Plugs the cable in as /dev/bus/usb/001/address, with or without the app's permission. */
    public UsbDevice plug(Context context, int address, boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 45);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        String name = String.format("/dev/bus/usb/001/%03d", address);
        UsbDevice device;
        try {
            Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
            Object serial = Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[]{reader}, (proxy, method, args) -> null);
            device = ReflectionHelpers.callConstructor(UsbDevice.class,
                    ClassParameter.from(String.class, name), ClassParameter.from(int.class, vendorId),
                    ClassParameter.from(int.class, productId), ClassParameter.from(int.class, 0xFF),
                    ClassParameter.from(int.class, 0xFF), ClassParameter.from(int.class, 0xFF),
                    ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
                    ClassParameter.from(String.class, "6.00"),
                    ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                    ClassParameter.from(reader, serial),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        PLUGGED.put(name, this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    byte[] descriptors() {
        return new byte[]{18, 1, 0x00, 0x02, 0, 0, 0, 8, (byte) vendorId, (byte) (vendorId >> 8),
                (byte) productId, (byte) (productId >> 8), (byte) bcdDevice, (byte) (bcdDevice >> 8), 1, 2, 3, 1};
    }

    synchronized int control(int requestType, int request, int value, int index, byte[] buffer) {
        boolean in = (requestType & 0x80) != 0;
        if (ftdi) {
            if (in) {
                // This stub answers only the latency read and fails every other vendor read with
                // -1, whereas a real FTDI chip also answers reads such as the modem-status
                // request.
                if (request != 10) return -1;
                buffer[0] = (byte) latency;
                return 1;
            }
            switch (request) {
                case 0: if (value != 2) line.clear(); return 0;
                case 1:
                    if ((value & 0x100) != 0) dtr = (value & 1) != 0;
                    if ((value & 0x200) != 0) rts = (value & 2) != 0;
                    return 0;
                case 3: divisor = value | (index & 1) << 16; return 0;
                case 4: dataFormat = value & 0x3FFF; breakOn = (value & 0x4000) != 0; return 0;
                case 9: latency = value & 0xFF; return 0;
                default: return -1;
            }
        }
        switch (request) {
            case 0x5F: buffer[0] = 0x30; buffer[1] = 0; return 2;
            case 0xA1: return 0;
            case 0x95: buffer[0] = (byte) registers[value & 0xFF]; buffer[1] = (byte) registers[value >> 8]; return 2;
            case 0x9A:
                registers[value & 0xFF] = index & 0xFF;
                registers[value >> 8 & 0xFF] = index >> 8 & 0xFF;
                breakOn = (registers[0x05] & 1) == 0;
                return 0;
            case 0xA4: dtr = (value & 0x20) == 0; rts = (value & 0x40) == 0; return 0;
            default: return -1;
        }
    }

    /** Host to cable: each byte comes back as echo, then reaches the ECU, whose answer follows. */
    synchronized int bulkOut(byte[] buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            line.add(buffer[i]);
            // The echo and the ECU's answer go onto the line at once, and the stored divisor and
            // data format are never applied, whereas a real cable delivers each byte after its
            // transmission time at the set baud rate.
            if (ecu != null) for (byte answer : ecu.receive(buffer[i] & 0xFF)) line.add(answer);
        }
        notifyAll();
        return length;
    }

    /**
     * Cable to host. FTDI packets start with a modem-status and a line-status byte, and one comes
     * after the latency time even with no data; the CH340 waits for data or the timeout.
     */
    synchronized int bulkIn(byte[] buffer, int offset, int length, int timeoutMs, int packetSize, BooleanSupplier closed) {
        long deadline = System.currentTimeMillis() + (ftdi ? Math.min(latency, timeoutMs == 0 ? latency : timeoutMs) : timeoutMs);
        while (line.isEmpty() && !closed.getAsBoolean()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 && (ftdi || timeoutMs != 0)) break;
            try {
                wait(left > 0 ? left : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        if (closed.getAsBoolean() || !ftdi && line.isEmpty()) return -1;
        int count = 0;
        for (int packet = 0; count < length && (packet == 0 || !line.isEmpty()); packet += packetSize) {
            if (ftdi) {
                buffer[offset + count++] = 0x01;
                buffer[offset + count++] = (byte) (breakOn ? 0x70 : 0x60);
            }
            while (count < Math.min(length, packet + packetSize) && !line.isEmpty()) buffer[offset + count++] = line.poll();
        }
        return count;
    }

    /** Wakes a read waiting on a connection that was just closed. */
    synchronized void wake() { notifyAll(); }
}
