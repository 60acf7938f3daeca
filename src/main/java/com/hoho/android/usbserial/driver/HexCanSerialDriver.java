/*
 * FTDI-based serial driver limited to one USB device, vendor 0x0403 with product 0xFA24. matches
 * gates both construction and the one-entry table from getSupportedDevices. validateBeforeOpen
 * reads the raw device descriptor and the interface layout through the open connection. It throws
 * IOException unless all of them match, and both open hooks inherited from the FTDI driver answer
 * false.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public final class HexCanSerialDriver extends FtdiSerialDriver {
    public static final int VENDOR_ID = 0x0403;
    public static final int PRODUCT_ID = 0xFA24;

    public static boolean matches(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID;
    }

    public HexCanSerialDriver(UsbDevice device) {
        super(device);
        // super(device) has already run, but an instance for any other vendor/product pair is
        // never returned.
        if (!matches(device)) throw new IllegalArgumentException("HEX requires USB 0403:FA24.");
    }

    public static Map<Integer, int[]> getSupportedDevices() {
        return Collections.singletonMap(VENDOR_ID, new int[]{PRODUCT_ID});
    }

    @Override protected boolean forceClaimInterface() { return false; }
    @Override protected boolean resetUartOnOpen() { return false; }

    /** Rejects other FT232R variants before the first transfer. */
    @Override
    protected void validateBeforeOpen(UsbDeviceConnection connection) throws IOException {
        UsbDevice device = getDevice();
        byte[] descriptor = connection.getRawDescriptors();
        // The raw descriptors begin with the standard 18-byte USB device descriptor: byte 0 is its
        // length, byte 1 its type (1 for a device), and offsets 8, 10 and 12 hold little-endian
        // idVendor, idProduct and bcdDevice.
        if (!matches(device) || descriptor == null || descriptor.length < 18 ||
                (descriptor[0] & 0xFF) < 18 || descriptor[1] != 1 ||
                word(descriptor, 8) != VENDOR_ID || word(descriptor, 10) != PRODUCT_ID ||
                word(descriptor, 12) != 0x0600 || device.getInterfaceCount() != 1) {
            throw new IOException("HEX: wymagany FT232R 0403:FA24, bcdDevice=0600, jeden port. Nie wysłano polecenia do ECU.");
        }
        UsbInterface iface = device.getInterface(0);
        // Interface 0 must have exactly two endpoints: the first bulk IN, the second bulk OUT, and
        // both with a 64-byte maximum packet.
        if (iface.getEndpointCount() != 2 || !endpoint(iface.getEndpoint(0), UsbConstants.USB_DIR_IN) ||
                !endpoint(iface.getEndpoint(1), UsbConstants.USB_DIR_OUT)) {
            throw new IOException("HEX: nieobsługiwany układ endpointów USB. Nie wysłano polecenia do ECU.");
        }
    }

    /**
     * Little-endian 16-bit read: bytes 0x24, 0xFA at offset 10 give 0xFA24.
     */
    private static int word(byte[] data, int offset) { return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8); }

    private static boolean endpoint(UsbEndpoint endpoint, int direction) {
        return endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction &&
                endpoint.getMaxPacketSize() == 64;
    }
}
