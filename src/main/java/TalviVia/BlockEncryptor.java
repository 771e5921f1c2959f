package TalviVia;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode: the IV (8 bytes) is the nonce, followed by an 8-byte block counter.
 * Keys that AES cannot take (other than 16, 24 or 32 bytes) and more than one pass end in
 * CryptoException.
 */
public class BlockEncryptor implements CipherEngine {
    private final Cipher cipher;

    public BlockEncryptor(byte[] key, byte[] iv, int cipherIterations, int macIterations) throws CryptoException {
        this(Cipher.ENCRYPT_MODE, key, iv, cipherIterations, macIterations);
    }

    BlockEncryptor(int mode, byte[] key, byte[] iv, int cipherIterations, int macIterations) throws CryptoException {
        if (cipherIterations != 1 || macIterations != 1) {
            throw new CryptoException("Only one cipher and MAC iteration is supported");
        }
        if (key == null || iv == null || iv.length != 8) {
            throw new CryptoException("A key and an 8-byte IV are required");
        }
        byte[] counter = new byte[16];
        System.arraycopy(iv, 0, counter, 0, 8);
        try {
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
        } catch (Exception e) {
            throw new CryptoException("AES cannot use this key: " + e.getMessage(), e);
        }
    }

    public byte[] process(byte[] data) throws CryptoException {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }
}
