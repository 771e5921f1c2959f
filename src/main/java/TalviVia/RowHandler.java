package TalviVia;

/**
 * Receives the rows of an operation, one call a row.
 */
public interface RowHandler {
    void addResultRow(DataItem row) throws ConnectorException;
}
