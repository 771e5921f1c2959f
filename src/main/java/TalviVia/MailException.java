package TalviVia;

/**
 * An error of the mail client, with its code (201: timeout, 200: connection or I/O error, 3xx:
 * IMAP errors, 7xx: not available).
 */
public class MailException extends RuntimeException {
    private int code;

    public MailException(int code, String message) {
        super(message);
        this.code = code;
    }

    public MailException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = 200;
    }

    public int getCode() {
        return code;
    }
}
