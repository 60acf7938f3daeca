// Stand-in for a KW1281 ECU (a device, not rebuilt): answers each request byte but the final 03
// with its complement, then sends its reply block byte by byte, each after the host's complement.
// A 0x29 group read gets an 0xE7 block, any other request an 0x09 block.
package devices;

import java.io.ByteArrayOutputStream;

public final class Kw1281Ecu implements UsbCable.Ecu {
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private byte[] reply;
    private int sent;

    @Override public byte[] receive(int value) {
        if (reply != null) {
            // The host's complement of the byte just sent; a wrong one ends the reply.
            if (value == ((reply[sent - 1] & 0xFF) ^ 0xFF)) return next();
            reply = null;
            return new byte[0];
        }
        request.write(value);
        byte[] block = request.toByteArray();
        if (block.length < (block[0] & 0xFF) + 1) return new byte[]{(byte) (value ^ 0xFF)};
        request.reset();
        int counter = (block[1] + 1) & 0xFF;
        reply = block[2] == 0x29
                ? new byte[]{15, (byte) counter, (byte) 0xE7, 1, block[3], 10, 1, block[3], 20, 1, block[3], 30, 1, block[3], 40, 3}
                : new byte[]{3, (byte) counter, 0x09, 3};
        sent = 0;
        return next();
    }

    private byte[] next() {
        byte value = reply[sent++];
        if (sent == reply.length) reply = null;
        return new byte[]{value};
    }
}
