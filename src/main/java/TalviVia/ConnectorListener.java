package TalviVia;

/**
 * Listener a host may attach to a core.
 */
public interface ConnectorListener {
}
