// Stand-in: part of a small working replacement for the usb-serial-for-android library, which
// Maven Central does not serve. Only the members this project calls, written from its callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.Closeable;
import java.io.IOException;

/** One serial port of a USB adapter. */
public interface UsbSerialPort extends Closeable {
    /** Parity values follow the chips' own numbering: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    int PARITY_NONE = 0;
    int STOPBITS_1 = 1;

    /** Claims the port's interface; the port owns the connection until close. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Reads at most length bytes; 0 when nothing arrived in timeoutMs. 0 ms waits without limit. */
    int read(byte[] dest, int length, int timeoutMs) throws IOException;

    void write(byte[] src, int timeoutMs) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void setBreak(boolean value) throws IOException;

    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;

    UsbEndpoint getReadEndpoint();
}
