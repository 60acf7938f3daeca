// Stand-in for a USB device (not rebuilt): a Robolectric shadow of UsbDeviceConnection that routes
// raw descriptors, interface claims, control and bulk transfers and close to the UsbCable plugged
// in under the connection's device.
package devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowCableConnection {
    @RealObject private UsbDeviceConnection real;
    private volatile boolean closed;
    private UsbCable cable;

    /** The cable plugged in under the device when the connection was first used. */
    private synchronized UsbCable cable() {
        if (cable == null) {
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            cable = UsbCable.PLUGGED.get(device.getDeviceName());
        }
        return cable;
    }

    /**
     * This stub returns only the 18-byte device descriptor, while Android returns all of the
     * device's raw descriptors, including configuration, interface and endpoint ones.
     */
    @Implementation protected byte[] getRawDescriptors() { return cable().descriptors(); }

    @Implementation protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed && usbInterface.getId() == 0;
    }

    @Implementation protected boolean releaseInterface(UsbInterface usbInterface) { return !closed; }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return closed ? -1 : cable().control(requestType, request, value, index, buffer);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        // This stub ignores offset, length and timeout, and the cable fills the buffer from index
        // 0, whereas Android transfers at most length bytes starting at the given offset.
        return closed ? -1 : cable().control(requestType, request, value, index, buffer);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (closed) return -1;
        UsbCable cable = cable();
        if (endpoint.getDirection() == 0) return cable.bulkOut(buffer, offset, length);
        return cable.bulkIn(buffer, offset, length, timeout, endpoint.getMaxPacketSize(), () -> closed);
    }

    @Implementation protected void close() {
        closed = true;
        UsbCable cable = cable();
        if (cable != null) cable.wake();
    }

    @Resetter public static void reset() { UsbCable.PLUGGED.clear(); }
}
