// Stand-in: part of a small working replacement for the usb-serial-for-android library, which
// Maven Central does not serve. The bulk transfer and claim work shared by its port classes.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Arrays;

abstract class CommonUsbSerialPort implements UsbSerialPort {
    static final int OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    static final int IN = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
    private static final int CONTROL_TIMEOUT = 5000;

    final UsbDevice device;
    final int portNumber;
    UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    CommonUsbSerialPort(UsbDevice device, int portNumber) {
        this.device = device;
        this.portNumber = portNumber;
    }

    /** Checks the device, claims its interface, finds the bulk endpoints, then sets up the chip. */
    @Override public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Port already open");
        validate(connection);
        usbInterface = device.getInterface(portNumber);
        if (!connection.claimInterface(usbInterface, forceClaim()))
            throw new IOException("Could not claim interface " + portNumber);
        this.connection = connection;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
            else writeEndpoint = endpoint;
        }
        if (readEndpoint == null || writeEndpoint == null) {
            close();
            throw new IOException("Bulk endpoints not found");
        }
        openChip();
    }

    void validate(UsbDeviceConnection connection) throws IOException {}

    boolean forceClaim() { return true; }

    abstract void openChip() throws IOException;

    @Override public void close() throws IOException {
        UsbDeviceConnection open = connection;
        if (open == null) throw new IOException("Port not open");
        connection = null;
        open.releaseInterface(usbInterface);
        open.close();
    }

    /** Raw bulk read; 0 on a timeout, IOException when the transfer fails. */
    int bulkRead(byte[] dest, int length, int timeoutMs) throws IOException {
        UsbDeviceConnection open = opened();
        long start = System.nanoTime();
        int count = open.bulkTransfer(readEndpoint, dest, Math.min(length, dest.length), timeoutMs);
        if (count >= 0) return count;
        // Android reports a timeout and a failed transfer alike; only the elapsed time tells them apart.
        if (timeoutMs > 0 && System.nanoTime() - start >= timeoutMs * 1_000_000L) return 0;
        throw new IOException("USB read failed");
    }

    @Override public void write(byte[] src, int timeoutMs) throws IOException {
        UsbDeviceConnection open = opened();
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        int offset = 0;
        while (offset < src.length) {
            int size = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
            int left = timeoutMs == 0 ? 0 : (int) Math.max(1, (deadline - System.nanoTime()) / 1_000_000L);
            int sent = open.bulkTransfer(writeEndpoint, Arrays.copyOfRange(src, offset, offset + size), size, left);
            // A write that runs past its deadline throws plain IOException here; the library
            // throws its SerialTimeoutException, an IOException subclass, in that case.
            if (sent <= 0) throw new IOException("USB write failed after " + offset + " of " + src.length + " bytes");
            offset += sent;
        }
    }

    @Override public UsbEndpoint getReadEndpoint() { return readEndpoint; }

    void control(int request, int value, int index) throws IOException {
        if (opened().controlTransfer(OUT, request, value, index, null, 0, CONTROL_TIMEOUT) < 0)
            throw new IOException(String.format("USB control request %02X (value %04X) failed", request, value));
    }

    byte[] controlIn(int request, int value, int index, int length) throws IOException {
        byte[] data = new byte[length];
        if (opened().controlTransfer(IN, request, value, index, data, length, CONTROL_TIMEOUT) != length)
            throw new IOException(String.format("USB control request %02X (value %04X) failed", request, value));
        return data;
    }

    private UsbDeviceConnection opened() throws IOException {
        UsbDeviceConnection open = connection;
        if (open == null) throw new IOException("Port not open");
        return open;
    }
}
