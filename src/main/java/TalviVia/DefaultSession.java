package TalviVia;

/**
 * The session of a core: its service name and context.
 */
public class DefaultSession implements ConnectorSession {
    private String serviceName;
    private RequestContext context;

    public DefaultSession(String serviceName, RequestContext context) {
        this.serviceName = serviceName;
        this.context = context;
    }

    public String getServiceName() {
        return serviceName;
    }

    public RequestContext getContext() {
        return context;
    }
}
