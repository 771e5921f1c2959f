package TalviVia;

/**
 * The session a core serves requests in.
 */
public interface ConnectorSession {
}
