package TalviVia;

/**
 * An error while processing input data, with a numeric code (101: error in file header).
 */
public class ProcessingException extends Exception {
    private int code;

    public ProcessingException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
