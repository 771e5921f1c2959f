package TalviVia;

/**
 * The OAuth access token of the connection settings ("OAuthAccessToken"), handed to the target
 * operation as "AccessToken".
 */
public class OAuthHelper {
    static final String TOKEN_SETTING = "OAuthAccessToken";

    public static boolean hasAccessToken(DataItem props) {
        return !Utils.isNullOrEmpty(getAccessToken(props));
    }

    public static String getAccessToken(DataItem props) {
        return props.getValue(TOKEN_SETTING);
    }

    public static void applyAccessToken(ConnectorInput in, DataItem props, ConnectorParams target) throws ConnectorException {
        target.setValue("AccessToken", getAccessToken(props));
    }
}
