package TalviVia;

/**
 * Looks up one object by ID, or searches objects of a Type by SearchTerms.
 */
public class SearchOperation extends BaseConnector implements ConnectorSpec {
    public void execute(ConnectorParams params) throws ConnectorException {
        this.params = params;
        if (!StringUtils.isNullOrEmpty(params.get("ID"))) {
            setXPath("/json");
            executeRequest(params, graphUrl(params, StringUtils.encode(params.get("ID")), ""));
        } else {
            setXPath("/json/data");
            executeRequest(params, graphUrl(params, "search", "q=" + StringUtils.encode(params.get("SearchTerms"))
                    + "&type=" + StringUtils.encode(params.get("Type"))));
        }
    }
}
