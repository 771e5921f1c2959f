package TalviVia;

/**
 * Bits of a DEFLATE stream, least significant bit of each byte first. More input can be added at
 * any time; a read that finds too few bits returns -1 and consumes nothing.
 */
public class BitInput {
    private byte[] data = new byte[0];
    /** Position of the next bit, counted from the first byte of data. */
    int bitPosition;

    public void addInput(byte[] bytes) {
        int used = bitPosition / 8;
        byte[] joined = new byte[data.length - used + bytes.length];
        System.arraycopy(data, used, joined, 0, data.length - used);
        System.arraycopy(bytes, 0, joined, data.length - used, bytes.length);
        data = joined;
        bitPosition -= used * 8;
    }

    public int readBits(int n) {
        if (data.length * 8 - bitPosition < n) {
            return -1;
        }
        int value = 0;
        for (int i = 0; i < n; i++, bitPosition++) {
            value |= ((data[bitPosition >> 3] >> (bitPosition & 7)) & 1) << i;
        }
        return value;
    }

    public int readBitsDirect(int n) {
        return readBits(n);
    }
}
