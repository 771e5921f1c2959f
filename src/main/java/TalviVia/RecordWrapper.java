package TalviVia;

import java.util.Map;

/**
 * A record that holds its fields as name/value pairs.
 */
public class RecordWrapper implements ConnectorRecord {
    private Map<String, String> fields;

    public RecordWrapper(Map<String, String> fields) {
        this.fields = fields;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
