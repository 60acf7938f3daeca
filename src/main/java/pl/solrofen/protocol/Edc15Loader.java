/*
 * Loads the loader image from the classpath resource beside this class and refuses any image whose
 * length is not exactly 32 bytes.
 */
package pl.solrofen.protocol;

import java.io.IOException;
import java.io.InputStream;

/** The C167 bootstrap loader sent to an EDC15 after its bootstrap id. */
public final class Edc15Loader {
    /** The C167 bootstrap loader takes exactly 32 bytes. */
    static final int SIZE = 32;

    private Edc15Loader() {}

    /** The image bundled beside this class. */
    public static byte[] bundled() throws IOException {
        // A relative resource name resolves in this class's package; the stream is null when the
        // resource is absent, and try-with-resources closes it otherwise.
        try (InputStream in = Edc15Loader.class.getResourceAsStream("edc15-loader.bin")) {
            if (in == null) throw new IOException("EDC15 loader image missing; no request sent.");
            byte[] image = in.readAllBytes();
            if (image.length != SIZE) {
                throw new IOException("EDC15 loader image has " + image.length + " B, expected " + SIZE + "; no request sent.");
            }
            return image;
        }
    }
}
