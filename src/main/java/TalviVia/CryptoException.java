package TalviVia;

/**
 * Raised when a key, an IV or a cipher operation cannot be used.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
