package TalviVia;

/**
 * The service's base URL and the URLs built on it. Names beginning with "@" are the URL's own
 * keys (such as "@html").
 */
public class UrlUtils {
    private static String baseUrl = "";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /** The base URL with each value of the result as a query parameter. */
    public static String buildUrl(ResultNode result) {
        StringBuilder url = new StringBuilder(baseUrl);
        String separator = "?";
        for (String key : result.getKeys("*")) {
            for (String value : result.getList(key)) {
                url.append(separator).append(StringUtils.encode(key)).append('=').append(StringUtils.encode(value == null ? "" : value));
                separator = "&";
            }
        }
        return url.toString();
    }

    public static String findKey(String key) {
        return key.startsWith("@") ? key : null;
    }
}
