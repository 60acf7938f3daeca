// Stand-in for an HW46 ECU (a device, not rebuilt): takes a 0x36 frame whose first byte is its
// length less two, and answers 01 76 77 once the whole frame has come with a right checksum.
package devices;

import java.io.ByteArrayOutputStream;

public final class Hw46Ecu implements UsbCable.Ecu {
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    @Override public byte[] receive(int value) {
        frame.write(value);
        byte[] bytes = frame.toByteArray();
        if (bytes.length < (bytes[0] & 0xFF) + 2) return new byte[0];
        frame.reset();
        int sum = 0;
        for (int i = 0; i < bytes.length - 1; i++) sum += bytes[i] & 0xFF;
        boolean whole = bytes[1] == 0x36 && (sum & 0xFF) == (bytes[bytes.length - 1] & 0xFF);
        return whole ? new byte[]{0x01, 0x76, 0x77} : new byte[0];
    }
}
