package TalviVia;

/**
 * An error of the mail client, with its code (201: timeout, 200: connection or I/O error, 3xx:
 * IMAP errors, 7xx: not available).
 */
public class df extends RuntimeException {
    private int code;

    public df(int code, String message) {
        super(message);
        this.code = code;
    }

    public df(Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = 200;
    }

    public int a() {
        return code;
    }
}
