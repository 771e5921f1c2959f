package TalviVia;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer.
 */
public class ByteBuilder {
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public byte[] b() {
        return bytes.toByteArray();
    }

    /** Replaces the contents. */
    public void a(byte[] data) {
        bytes.reset();
        bytes.writeBytes(data);
    }

    public void a(byte b) {
        bytes.write(b);
    }

    /** Appends. */
    public void b(byte[] data) {
        bytes.writeBytes(data);
    }
}
