package TalviVia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of one request: its core, the caller's input, the cache and response streams, its
 * settings, its result and its named nodes ("_input", "_meta").
 */
public class ConnectorRequest {
    public RequestContext context;
    FacebookCore core;
    ConnectorInput input;
    OutputStream cacheOut;
    OutputStream responseWriter;
    private final ResultNode result = new ResultNode();
    final Map<String, ResultNode> nodes = new HashMap<>();

    public ConnectorRequest(FacebookCore core, ConnectorInput input, OutputStream cacheOut, OutputStream responseWriter) {
        this.core = core;
        this.input = input;
        this.cacheOut = cacheOut;
        this.responseWriter = responseWriter;
        this.context = new RequestContext(core.getHelper());
    }

    public ResultNode getResult() {
        return result;
    }

    public ResultNode getNode(String name) {
        return nodes.computeIfAbsent(name, n -> new ResultNode());
    }

    /** Flushes what was written to the request's streams. */
    public void finish() throws ConnectorException {
        try {
            if (cacheOut != null) {
                cacheOut.flush();
            }
            if (responseWriter != null) {
                responseWriter.flush();
            }
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }
}
