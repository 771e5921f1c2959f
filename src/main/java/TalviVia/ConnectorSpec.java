package TalviVia;

/**
 * A connector type: something that executes a request's parameters.
 */
public interface ConnectorSpec {
    void execute(ConnectorParams params) throws ConnectorException;
}
