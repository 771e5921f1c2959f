package TalviVia;

/**
 * Reads the objects of a RelationType of a Target; without a target, of the ID, and without
 * either, of the token's own user ("me"). Without a RelationType the object itself is the row.
 */
public class RelationOperation extends BaseConnector implements ConnectorSpec {
    public void execute(ConnectorParams params) throws ConnectorException {
        this.params = params;
        String target = StringUtils.isNullOrEmpty(params.get("Target")) ? params.get("ID") : params.get("Target");
        if (StringUtils.isNullOrEmpty(target)) {
            target = "me";
        }
        String path = StringUtils.encode(target);
        setXPath("/json");
        if (!StringUtils.isNullOrEmpty(params.get("RelationType"))) {
            path += "/" + params.get("RelationType");
            setXPath("/json/data");
        }
        executeRequest(params, graphUrl(params, path, ""));
    }
}
