package TalviVia;

/**
 * The parameters of a request.
 */
public interface ConnectorParams extends DataItem {
    String get(String name);
}
