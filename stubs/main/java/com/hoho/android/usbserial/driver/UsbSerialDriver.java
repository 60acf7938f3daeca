// Stand-in: part of a small working replacement for the usb-serial-for-android library, which
// Maven Central does not serve. Only the members this project calls, written from its callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A USB serial adapter and its ports. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
