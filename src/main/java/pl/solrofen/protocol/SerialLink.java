package pl.solrofen.protocol;

import java.io.Closeable;
import java.io.IOException;

/** Byte-oriented serial channel. */
public interface SerialLink extends Closeable {
    /** Writes bytes within the given timeout. */
    void write(byte[] data, int timeoutMs) throws IOException;

    /** Reads into a buffer within the given timeout. */
    int read(byte[] buffer, int timeoutMs) throws IOException;

    /** Sets the baud rate. */
    void setBaud(int baud) throws IOException;

    /** Drives the TX break condition on or off. */
    void setBreak(boolean on) throws IOException;

    /** Clears input and output buffers. */
    void purge() throws IOException;
}
