package TalviVia;

/**
 * Reads the insights of the object with the given ID.
 */
public class InsightsOperation extends BaseConnector implements ConnectorSpec {
    public void execute(ConnectorParams params) throws ConnectorException {
        this.params = params;
        setXPath("/json/data");
        executeRequest(params, graphUrl(params, StringUtils.encode(params.get("ID")) + "/insights", ""));
    }
}
