package TalviVia;

/**
 * An operation that could not be carried out.
 */
public class OperationFailedException extends ConnectorException {
    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Throwable cause) {
        super(cause);
    }
}
