/*
 * Sets up the same AES counter-mode cipher as BlockEncryptor, but in decrypt mode.
 */
package TalviVia;

import javax.crypto.Cipher;

/**
 * The decrypting counterpart of BlockEncryptor.
 */
public class BlockDecryptor extends BlockEncryptor {
    public BlockDecryptor(byte[] key, byte[] iv, int cipherIterations, int macIterations) throws CryptoException {
        super(Cipher.DECRYPT_MODE, key, iv, cipherIterations, macIterations);
    }
}
