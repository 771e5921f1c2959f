package TalviVia;

import java.text.MessageFormat;

/**
 * Builds the exception a kind names, its message filled from a pattern ({0}, {1} ...).
 */
public class ExceptionFactory {
    public static ConnectorException create(String kind, String pattern, Object[] args) {
        String message = MessageFormat.format(pattern, args);
        return "OperationException".equals(kind) ? new OperationFailedException(message) : new ConnectorException(message);
    }
}
