package TalviVia;

/**
 * The parameters of a request: the request's "_input" node.
 */
public class RequestParamsImpl extends ResultNode {
    private ConnectorRequest request;

    public RequestParamsImpl(ConnectorRequest request) {
        this.request = request;
        request.nodes.put("_input", this);
    }

    public ConnectorRequest close() {
        return request;
    }
}
