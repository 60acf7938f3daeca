/*
 * Checks that HexCanSerialDriver's port refuses, with an IOException, to open a 0403:FA24 cable
 * whose bcdDevice or endpoint layout differs from what it accepts.
 */
package com.hoho.android.usbserial.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.UsbCable;

@RunWith(RobolectricTestRunner.class)
public class HexCanSerialDriverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Plugs a cable with the given bcdDevice and endpoints, opens port 0 on a new device
     * connection and returns the exception's message; the test fails if open succeeds.
     */
    private String openFailure(int bcdDevice, UsbEndpoint... endpoints) {
        UsbCable cable = new UsbCable(true, 0x0403, 0xFA24, bcdDevice, endpoints, null);
        UsbDevice device = cable.plug(context, 9, true);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        String message = assertThrows(IOException.class,
                () -> new HexCanSerialDriver(device).getPorts().get(0).open(manager.openDevice(device))).getMessage();
        return message;
    }

    @Test public void refusesOtherFt232rVariantsBeforeTheFirstTransfer() {
        assertEquals("HEX: wymagany FT232R 0403:FA24, bcdDevice=0600, jeden port. Nie wysłano polecenia do ECU.",
                openFailure(0x0700, UsbCable.bulk(0x81, 64), UsbCable.bulk(0x02, 64)));
        assertEquals("HEX: nieobsługiwany układ endpointów USB. Nie wysłano polecenia do ECU.",
                openFailure(0x0600, UsbCable.bulk(0x02, 64), UsbCable.bulk(0x81, 64)));
    }
}
