package TalviVia;

/**
 * Named values; names are matched without regard to letter case.
 */
public interface DataItem {
    String getValue(String name);

    void setValue(String name, String value) throws ConnectorException;

    void removeValue(String name);
}
