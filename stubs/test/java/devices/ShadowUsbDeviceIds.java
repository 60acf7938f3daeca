// Stand-in for the USB host stack (not rebuilt): a Robolectric shadow that derives device ids from
// /dev/bus/usb/BBB/DDD as BBB*1000+DDD, as Android does, since Robolectric gives 0 to every device.
package devices;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowUsbDeviceIds {
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
