package TalviVia;

/**
 * Helper bound to the core that created it, until it is closed.
 */
public class ServiceHelper {
    private FacebookCore core;

    public ServiceHelper(FacebookCore core) {
        this.core = core;
    }

    public FacebookCore getCore() {
        return core;
    }

    public void close() {
        core = null;
    }
}
