package TalviVia;

/**
 * A range of allowed key sizes in bits: the least size, the most size and the step between them
 * (a step of 0 allows the least size only).
 */
public class KeySizeSpec {
    private int minBits;
    private int maxBits;
    private int stepBits;

    public KeySizeSpec(int minBits, int maxBits, int stepBits) {
        this.minBits = minBits;
        this.maxBits = maxBits;
        this.stepBits = stepBits;
    }

    public boolean allows(int bits) {
        if (bits < minBits || bits > maxBits) {
            return false;
        }
        return stepBits == 0 ? bits == minBits : (bits - minBits) % stepBits == 0;
    }
}
