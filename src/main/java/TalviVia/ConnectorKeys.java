package TalviVia;

/**
 * Names of values shared between the connection settings and queries.
 */
public class ConnectorKeys {
    /** A connection value handed through to the query unchanged. */
    public static final String PASSTHROUGH_KEY = "other:passthrough";
}
