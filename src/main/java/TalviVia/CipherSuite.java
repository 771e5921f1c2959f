/*
 * Keeps the current cipher key and MAC key. setKey and setMacKey accept a key only when some
 * KeySizeSpec allows its bit length, and they store a copy. The getters return copies too, so
 * callers never share the stored arrays.
 */
package TalviVia;

/**
 * A cipher with its allowed key sizes. Subclasses create the engines and generate the keys; the
 * keys set here are checked against cipherSpecs and macSpecs.
 */
public abstract class CipherSuite {
    /**
     * These start out empty, so every setKey or setMacKey fails until a subclass fills them.
     */
    protected KeySizeSpec[] cipherSpecs = new KeySizeSpec[0];
    protected KeySizeSpec[] macSpecs = new KeySizeSpec[0];
    protected int ivBits;
    protected int macKeyBits;
    protected int keyBits;
    protected int cipherIterations;
    protected int macIterations;
    private byte[] key;
    private byte[] macKey;

    public abstract CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException;

    public abstract CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException;

    public abstract void generateKey() throws CryptoException;

    public abstract void generateMacKey() throws CryptoException;

    public void setKey(byte[] key) throws CryptoException {
        checkSize(cipherSpecs, key, "key");
        this.key = key.clone();
    }

    public void setMacKey(byte[] key) throws CryptoException {
        checkSize(macSpecs, key, "MAC key");
        this.macKey = key.clone();
    }

    public byte[] getKey() {
        // Gives null before a key has been set.
        return key == null ? null : key.clone();
    }

    public byte[] getMacKey() {
        return macKey == null ? null : macKey.clone();
    }

    private static void checkSize(KeySizeSpec[] specs, byte[] key, String what) throws CryptoException {
        if (key != null) {
            for (KeySizeSpec spec : specs) {
                // A 16-byte key is checked as 128 bits; a null key or one that no spec allows ends
                // in the exception below.
                if (spec.allows(key.length * 8)) {
                    return;
                }
            }
        }
        throw new CryptoException("Invalid " + what + " size: " + (key == null ? "none" : key.length * 8 + " bits"));
    }
}
