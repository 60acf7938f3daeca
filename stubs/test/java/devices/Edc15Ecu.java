// Stand-in for an EDC15 ECU in C167 bootstrap mode (a device, not rebuilt): answers 00 with the
// bootstrap id C5, takes a 32-byte loader, answers with the flash id 01:22AB and its checksum, then
// answers each 52 read request with 256 bytes of the flash image, both supply voltages in mV and
// the checksum of those 260 bytes.
package devices;

import java.io.ByteArrayOutputStream;

public final class Edc15Ecu implements UsbCable.Ecu {
    private final byte[] image;
    private final int mainMillivolts, programmingMillivolts;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private boolean booted, loaded;

    public Edc15Ecu(byte[] image, int mainMillivolts, int programmingMillivolts) {
        this.image = image;
        this.mainMillivolts = mainMillivolts;
        this.programmingMillivolts = programmingMillivolts;
    }

    @Override public byte[] receive(int value) {
        if (!booted) {
            booted = value == 0;
            return booted ? new byte[]{(byte) 0xC5} : new byte[0];
        }
        input.write(value);
        byte[] bytes = input.toByteArray();
        if (!loaded) {
            if (bytes.length < 32) return new byte[0];
            input.reset();
            loaded = true;
            return withSum(new byte[]{0x01, 0x22, (byte) 0xAB, 0});
        }
        if (bytes.length < 5) return new byte[0];
        input.reset();
        int offset = (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
        if (bytes[0] != 0x52 || sum(bytes, 4) != (bytes[4] & 0xFF) || offset + 256 > image.length) return new byte[0];
        byte[] answer = new byte[261];
        System.arraycopy(image, offset, answer, 0, 256);
        answer[256] = (byte) (mainMillivolts >> 8);
        answer[257] = (byte) mainMillivolts;
        answer[258] = (byte) (programmingMillivolts >> 8);
        answer[259] = (byte) programmingMillivolts;
        return withSum(answer);
    }

    private static byte[] withSum(byte[] bytes) {
        bytes[bytes.length - 1] = (byte) sum(bytes, bytes.length - 1);
        return bytes;
    }

    private static int sum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) sum += bytes[i] & 0xFF;
        return sum & 0xFF;
    }
}
