/*
 * Builds a canonical Huffman decode table from per-symbol code lengths: a count per length, plus
 * the symbols sorted by length and then by symbol order. decodeSymbol reads one bit at a time and
 * compares the code against each length's range.
 */
package TalviVia;

/**
 * Decodes the canonical Huffman code (RFC 1951, 3.2.2) given by per-symbol code lengths, where 0
 * means the symbol is unused.
 */
public class HuffmanDecoder {
    private static final int MAX_BITS = 15;
    private int[] counts = new int[MAX_BITS + 1];
    private int[] symbols;

    public HuffmanDecoder(byte[] codeLengths) throws ProcessingException {
        symbols = new int[codeLengths.length];
        for (byte length : codeLengths) {
            counts[length]++;
        }
        // An oversubscribed set of lengths drives left below zero and is rejected; an incomplete
        // set is accepted.
        int left = 1;
        for (int len = 1; len <= MAX_BITS; len++) {
            left = (left << 1) - counts[len];
            if (left < 0) {
                throw new ProcessingException(101, "Error in file header");
            }
        }
        // Lengths 2,1,3,3 for symbols 0-3 give counts 1,1,2 at lengths 1-3, and symbols ordered
        // 1,0,2,3.
        int[] offsets = new int[MAX_BITS + 2];
        for (int len = 1; len <= MAX_BITS; len++) {
            offsets[len + 1] = offsets[len] + counts[len];
        }
        for (int symbol = 0; symbol < codeLengths.length; symbol++) {
            if (codeLengths[symbol] != 0) {
                symbols[offsets[codeLengths[symbol]]++] = symbol;
            }
        }
    }

    /**
     * Returns the next symbol, or -1 without consuming anything when the input holds no whole code.
     */
    public int decodeSymbol(BitInput in) {
        // Saved so that a read running short rewinds completely.
        int start = in.bitPosition;
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= MAX_BITS; len++) {
            int bit = in.readBits(1);
            if (bit == -1) {
                in.bitPosition = start;
                return -1;
            }
            code |= bit;
            // True once the code falls within this length's range: bits 1 then 0 on the table
            // above give code 2 at length 2, first 2, index 1, so the result is symbol 0.
            if (code - counts[len] < first) {
                return symbols[index + code - first];
            }
            index += counts[len];
            first = (first + counts[len]) << 1;
            code <<= 1;
        }
        // Reached only when no code of up to 15 bits matches.
        throw new IllegalStateException("Invalid Huffman code");
    }
}
