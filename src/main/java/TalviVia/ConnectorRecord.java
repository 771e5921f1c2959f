package TalviVia;

/**
 * A record of named fields.
 */
public interface ConnectorRecord {
}
