package TalviVia;

/**
 * Describes the columns of a query's table ("query:table").
 */
public interface SchemaProvider {
    DataItem[] getColumns(ColumnFilter filter, DataItem query) throws ConnectorException;
}
