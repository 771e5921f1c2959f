/*
 * Fills a new array of count bytes from one SecureRandom shared by every call; a count of zero
 * gives an empty array.
 */
package TalviVia;

import java.security.SecureRandom;

/**
 * Cryptographically strong random bytes.
 */
public class RandomBytes {
    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int count) throws CryptoException {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
