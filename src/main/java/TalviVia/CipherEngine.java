package TalviVia;

/**
 * An engine made by a CipherSuite: encrypts or decrypts a whole message.
 */
public interface CipherEngine {
    byte[] process(byte[] data) throws CryptoException;
}
