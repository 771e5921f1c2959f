package TalviVia;

/**
 * An error raised by the connector while handling a request.
 */
public class ConnectorException extends Exception {
    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
