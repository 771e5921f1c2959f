/*
 * Turns a Graph API JSON answer into rows. graphUrl builds the request URL from the params.
 * executeRequest fetches that URL with a GET, using the request's proxy and a timeout, and parses
 * the answer into an XML document rooted at "json". Each node that matches a path set through
 * setXPath or addXPath becomes one row, with a column for each child element and for each
 * aggregate path. The row goes to rowHandler when BaseOperation.runOperation has set one, and
 * otherwise into the request's result through storeRow.
 */
package TalviVia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the Graph API connectors: sends a request URL, reads the JSON answer as an XML document
 * rooted at "json" and hands each node at each xpath on as one row.
 */
public class BaseConnector {
    protected ConnectorParams params;
    /**
     * Input declarations kept as XML attribute text; Version is the one marked required.
     */
    protected String baseInputs = "<input name='Version' desc='The Graph API version, without its leading v.' required='true' />";
    protected String commonInputs = "<input name='AccessToken' desc='The OAuth access token sent with the request.' />";
    /**
     * The node sets that rows are read from, in this order.
     */
    private final List<String> xpaths = new ArrayList<>();
    /** Set by BaseOperation.runOperation; otherwise rows go to the request's result. */
    RowHandler rowHandler;
    /** The request whose settings (proxy) apply; taken from params when a host runs the connector. */
    ConnectorRequest request;

    /**
     * Drops every path added earlier, so only this one is evaluated.
     */
    public void setXPath(String xpath) {
        xpaths.clear();
        xpaths.add(xpath);
    }

    /**
     * Rows of this path follow the rows of the paths added before it.
     */
    public void addXPath(String xpath) {
        xpaths.add(xpath);
    }

    /**
     * Adds only the endpoint and the query mark; no query values are added here.
     */
    public String buildReportStatsUrl(ConnectorParams params, String urlStart) throws ConnectorException {
        return urlStart + "reportstats?";
    }

    /** A time as a unix timestamp: digits are kept, a date is converted. */
    public String formatValue(String value) throws ConnectorException {
        // A signed whole number, such as 42 or -5, is already a timestamp and is returned as
        // given.
        if (value.matches("-?\\d+")) {
            return value;
        }
        // Any other text goes to Utils.parseDate, and its seconds are returned as decimal text.
        return "" + Utils.parseDate(value, null).toUnixTimestamp();
    }

    /**
     * The Graph URL of a path with the common query parameters: limit, fields, since, until,
     * extra parameters and the access token.
     */
    protected String graphUrl(ConnectorParams params, String path, String query) throws ConnectorException {
        String url = String.format("https://graph.facebook.com/v%1$s/", params.get("Version")) + path + "?" + query;
        // Each optional parameter is appended only when it is set and non-empty.
        if (!StringUtils.isNullOrEmpty(params.get("Limit"))) {
            url += "&limit=" + StringUtils.encode(params.get("Limit"));
        }
        if (!StringUtils.isNullOrEmpty(params.get("Fields"))) {
            url += "&fields=" + StringUtils.encode(params.get("Fields"));
        }
        // Time bounds go through formatValue rather than URL encoding, since they end up as plain
        // digits.
        if (!StringUtils.isNullOrEmpty(params.get("Fromdatetime"))) {
            url += "&since=" + formatValue(params.get("Fromdatetime"));
        }
        if (!StringUtils.isNullOrEmpty(params.get("ToDateTime"))) {
            url += "&until=" + formatValue(params.get("ToDateTime"));
        }
        String extra = params.get("ExtraUrlParameters");
        if (!StringUtils.isNullOrEmpty(extra)) {
            // The extra text is appended raw, and a leading & is not doubled: "x=1" and "&x=1"
            // both add "&x=1".
            url += (extra.startsWith("&") ? "" : "&") + extra;
        }
        if (!StringUtils.isNullOrEmpty(params.get("AccessToken"))) {
            url += "&access_token=" + StringUtils.encode(params.get("AccessToken"));
        }
        return url;
    }

    /**
     * Sends a GET of the URL through the configured proxy and hands on the rows of the answer.
     */
    public void executeRequest(ConnectorParams params, String url) throws ConnectorException {
        // Params of another type keep the request set beforehand, which supplies the proxy and the
        // result that rows are stored in.
        if (params instanceof RequestParamsImpl) {
            request = ((RequestParamsImpl) params).close();
        }
        // The body is fetched and parsed before any row is made, so a Graph error answer ends the
        // call here.
        Document document = toDocument(get(url, params));
        XmlNavigator navigator = new XmlNavigator(document);
        XmlPathResolver resolver = new XmlPathResolver();
        // These two lists pair up by position; the loop at 149 ignores extra entries in the longer
        // one.
        List<String> aggregatePaths = ((ResultNode) params).getList("RelativeAggregateXPaths#");
        List<String> aggregateNames = ((ResultNode) params).getList("RelativeAggregateXPathName#");
        // A missing or empty AggregateFormat, or "json" in any letter case, selects JSON; any
        // other value gives XML.
        boolean json = "json".equalsIgnoreCase(params.get("AggregateFormat"))
                || StringUtils.isNullOrEmpty(params.get("AggregateFormat"));
        try {
            for (String xpath : xpaths) {
                NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Points back at this node through its 1-based position i + 1, because XPath
                    // positions start at 1.
                    String rowPath = XmlPathResolver.formatWithIndices("(" + xpath + ")[%d]", new int[] {i + 1});
                    ResultItem row = new ResultItem();
                    for (Node child = nodes.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                        // Only element children make columns; when a name repeats, only its first
                        // occurrence is kept.
                        if (child instanceof Element && row.getKeys(child.getNodeName()).isEmpty()) {
                            row.put(child.getNodeName(), resolver.evaluateRelativePath(navigator, rowPath, "/" + child.getNodeName()));
                        }
                    }
                    for (int a = 0; a < aggregatePaths.size() && a < aggregateNames.size(); a++) {
                        // Aggregate columns are added after the element columns of the same row.
                        row.put(aggregateNames.get(a), aggregate(document, rowPath + "/" + aggregatePaths.get(a), json));
                    }
                    if (rowHandler != null) {
                        rowHandler.addResultRow(row);
                    } else {
                        // Used only when no handler is set, so request must already be set by this
                        // point.
                        storeRow(request.getResult(), row.toResultRow());
                    }
                }
            }
        } catch (ConnectorException e) {
            // Connector errors pass through unchanged, and any other failure is wrapped, so
            // callers handle one exception type.
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /** Adds a row's values to a result: each column holds a list with one value a row. */
    static void storeRow(ResultNode result, Map<String, String> row) {
        for (Map.Entry<String, String> column : row.entrySet()) {
            // The "#" suffix marks a list column: two rows with name a and name b give name#
            // holding a and then b.
            result.put(column.getKey() + "#", column.getValue());
        }
    }

    private String get(String url, ConnectorParams params) throws ConnectorException {
        try {
            Proxy proxy = Proxy.NO_PROXY;
            // A proxy is used only when a request is known and its proxyServer is non-empty; the
            // port defaults to 80.
            if (request != null && !StringUtils.isNullOrEmpty(request.context.proxyServer)) {
                int port = StringUtils.isNullOrEmpty(request.context.proxyPort) ? 80 : Integer.parseInt(request.context.proxyPort);
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(request.context.proxyServer, port));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            // The timeout is given in seconds and defaults to 60; "30" sets 30000 ms for both
            // connecting and reading.
            int timeout = StringUtils.isNullOrEmpty(params.get("timeout")) ? 60 : Integer.parseInt(params.get("timeout"));
            connection.setConnectTimeout(timeout * 1000);
            connection.setReadTimeout(timeout * 1000);
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (in) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /** The JSON answer as a document rooted at "json"; a Graph error answer is raised. */
    private static Document toDocument(String body) throws ConnectorException {
        try {
            JSONObject answer = new JSONObject(body);
            if (answer.has("error")) {
                // Graph's own error message is used, or "Graph API error" when the error object
                // has none.
                throw new ConnectorException(answer.getJSONObject("error").optString("message", "Graph API error"));
            }
            // org.json writes each array element as a repeated element, so
            // {"data":[{"a":1},{"a":2}]} gives two data elements and two rows at /json/data.
            String xml = XML.toString(answer, "json");
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /** The nodes at a path written as XML, or as JSON when json is set. */
    private static String aggregate(Document document, String path, boolean json) throws Exception {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODESET);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The nodes are concatenated, so a declaration before each one would break the
        // XML.toJSONObject parse below.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter xml = new StringWriter();
        for (int i = 0; i < nodes.getLength(); i++) {
            transformer.transform(new DOMSource(nodes.item(i)), new StreamResult(xml));
        }
        // An empty node set gives empty text in XML mode.
        return json ? XML.toJSONObject(xml.toString()).toString() : xml.toString();
    }
}
