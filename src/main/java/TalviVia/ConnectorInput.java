package TalviVia;

/**
 * The caller's inputs of an operation.
 */
public interface ConnectorInput {
    String getValue(String name);

    DataItem createItem();
}
