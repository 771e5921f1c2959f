/*
 * Collects bytes in a ByteArrayOutputStream; toByteArray returns a copy, so later appends do not
 * change an array already returned.
 */
package TalviVia;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer.
 */
public class ByteBuilder {
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    /** Replaces the contents. */
    public void set(byte[] data) {
        bytes.reset();
        bytes.writeBytes(data);
    }

    public void append(byte b) {
        bytes.write(b);
    }

    /** Appends. */
    public void append(byte[] data) {
        bytes.writeBytes(data);
    }
}
