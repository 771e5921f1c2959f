package TalviVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the Graph stand-in (stubs/GraphStandIn.java) that test.sh starts on port 18443. */
class GraphConnectorTest {
    @TempDir
    Path dir;

    /**
     * The proxy lines come first and the caller's settings are appended after them. This sends
     * every request to the local port and still lets a case add lines such as OAuthAccessToken.
     * The inputs are copied into a Hashtable before they are set on the request.
     */
    private ConnectorParams request(String settings, Map<String, String> inputs) throws Exception {
        Path config = dir.resolve("graph.properties");
        Files.writeString(config, "proxy_server=127.0.0.1\nproxy_port=18443\n" + settings);
        FacebookCore core = new FacebookCore(config.toString(), "graph");
        ConnectorParams params = core.createRequest(null, null, null);
        core.setInputsFromHashtable(params, new Hashtable<>(inputs));
        return params;
    }

    /**
     * A fresh FacebookOperation is created for each call, so rows from one case never carry over
     * into the next.
     */
    private List<ResultRow> run(String settings, Map<String, String> inputs) throws Exception {
        FacebookOperation operation = new FacebookOperation();
        operation.execute(request(settings, inputs));
        return operation.getResults();
    }

    @Test
    void searchConnectorBuildsReportStatsUrl() throws Exception {
        // Limit is asked for as 200 but checked as 50 below. Fromdatetime is checked as whole
        // epoch seconds at midnight UTC. ExtraUrlParameters is split on '&' into separate fields
        // (x and summary). ExtraXPaths pulls total_count out of the response.
        ConnectorParams params = request("", Map.of("Version", "2.5", "Target", "act_9", "AccessToken", "tok en",
                "Limit", "200", "Fromdatetime", "2024-01-02", "Fields", "account_id,spend", "TimeInterval", "{a}",
                "ExtraUrlParameters", "x=1&summary=true", "ExtraXPaths", "/json/summary"));
        new FacebookSearchConnector().execute(params);
        ResultNode result = ((RequestParamsImpl) params).close().getResult();
        assertEquals(List.of("act_9_1", "act_9_2"), result.getList("id#"));
        assertEquals("reportstats", result.get("relation#"));
        assertEquals("50", result.get("limit#"));
        assertEquals("1704153600", result.get("since#"));
        assertEquals("account_id,spend", result.get("data_columns#"));
        assertEquals("{a}", result.get("time_interval#"));
        assertEquals("1", result.get("x#"));
        assertEquals("2", result.get("total_count#"));
        // Without an AccessToken input, the search connector refuses the request before anything
        // is returned.
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> new FacebookSearchConnector().execute(request("", Map.of("Version", "2.5", "Target", "a"))));
        assertTrue(e.getMessage().startsWith("An active access token"));
    }

    private static final String TOKEN = "OAuthAccessToken=tok\n";

    /**
     * Every map is seeded with Version 2.5, and later pairs may override it. The arguments are
     * read as key, value pairs, so an odd count would index past the end of the array.
     */
    private static Map<String, String> inputs(String... pairs) {
        Map<String, String> map = new java.util.HashMap<>(Map.of("Version", "2.5"));
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void reportStatsThroughOperation() throws Exception {
        // PseudoColumns=*=* and AggregateFormat=JSON come from the settings, and everything else
        // is an input. Both datestart/dateend and datepreset are given, so the assertions can show
        // which of them is sent.
        ConnectorParams params = request(TOKEN + "PseudoColumns=*=*\nAggregateFormat=JSON\n", inputs("RelationType", "reportstats",
                "Target", "act_1", "FBSelect", "campaign_id,age,gender", "Table", "reportstats", "datestart", "2024-01-02",
                "dateend", "2024-01-31", "datepreset", "last_7_days", "IncludeSummary", "true", "timeincrement", "7", "FBReportFilter", "&filtering=f"));
        FacebookOperation operation = new FacebookOperation();
        operation.execute(params);
        List<ResultRow> rows = operation.getResults();
        // Two data rows come back, followed by a third row that carries total_count because
        // IncludeSummary is set.
        assertEquals(3, rows.size());
        ResultRow row = rows.get(0);
        assertEquals("act_1_1", row.get("id"));
        // account_id is appended to the selected columns even though it was not asked for.
        assertEquals("campaign_id,age,gender,account_id", row.get("data_columns"));
        assertTrue(row.get("time_interval").contains("'year':'2024', 'month':'1', 'day':'31'"));
        assertNull(row.get("date_preset"), "a range wins over datepreset");
        assertEquals("7", row.get("time_increment"));
        assertEquals("f", row.get("filtering"));
        // The token is used for the request but is not returned as a column of the row.
        assertNull(row.get("access_token"));
        assertEquals("reportstats", row.get("RelationType"));
        assertTrue(row.get("actions").contains("\"action_type\":\"like\""));
        assertEquals("2", rows.get(2).get("total_count"));
        // The operation also writes into the params it was given, so the closed request holds the
        // same two ids that the rows show.
        assertEquals(List.of("act_1_1", "act_1_2"), ((RequestParamsImpl) params).close().getResult().getList("id#"));
    }

    @Test
    void relationTypesPickTheirRequests() throws Exception {
        // The fourth and fifth columns name an optional row field and its expected value; an empty
        // fourth column skips that check. In the feed case, since equals FBStartEventTime rather
        // than the converted FBStartUpdatedTime.
        String[][] cases = {
            // RelationType, extra inputs, expected target/relation of the first row
            {"conversions", "Target|x|StartTime|2024-01-02T00:00:00Z", "x|conversions", "start_time", "1704153600"},
            {"pages", "", "facebook|pages", "", ""},
            {"places", "operationname|facebookSearch", "166793820034304|", "", ""},
            {"photos", "", "me|photos/uploaded", "", ""},
            {"photos", "Target|p", "p|photos", "", ""},
            {"users", "operationname|facebookSearch", "me|", "", ""},
            {"posts", "ID|42", "42|", "", ""},
            {"events", "SearchTerms|jazz", "search|", "type", "events"},
            {"groups", "", "me|groups", "", ""},
            {"feed", "FBStartUpdatedTime|2024-01-02|FBStartEventTime|1704240000", "me|feed", "since", "1704240000"},
            {"likes", "", "me|likes", "", ""},
            {"insights", "ID|7", "7|insights", "", ""},
            {"adgroups", "ID|9", "9|", "", ""},
            {"comments", "Target|c", "c|comments", "", ""},
            {"", "ID|42", "42|", "id", "42_1"},
            {"reportstats", "Target|a|FBSelect|account_id|datepreset|last_7_days", "a|reportstats", "date_preset", "last_7_days"},
        };
        for (String[] c : cases) {
            Map<String, String> in = inputs("RelationType", c[0]);
            // Splitting an empty string would give one empty element and break the pair loop, so
            // an empty column means no extra inputs.
            String[] extra = c[1].isEmpty() ? new String[0] : c[1].split("\\|");
            for (int i = 0; i < extra.length; i += 2) {
                in.put(extra[i], extra[i + 1]);
            }
            ResultRow row = run(TOKEN, in).get(0);
            // The relation type is passed as the failure message, so a failing assertion names the
            // case that broke.
            assertEquals(c[2], row.get("target") + "|" + row.get("relation"), c[0]);
            if (!c[3].isEmpty()) {
                assertEquals(c[4], row.get(c[3]), c[0]);
            }
        }
        // With AuthenticateAsPage set in the settings, newsfeed is sent to the given target's
        // feed.
        ResultRow newsfeed = run(TOKEN + "AuthenticateAsPage=page1\n", inputs("RelationType", "newsfeed", "Target", "t")).get(0);
        assertEquals("t|feed", newsfeed.get("target") + "|" + newsfeed.get("relation"));
    }

    @Test
    void operationRefusesInvalidRequests() throws Exception {
        // The first case has empty settings, so no OAuthAccessToken line is written. Each case is
        // checked by substring, so only a distinctive part of each message is listed.
        String[][] cases = {
            {"", "RelationType|feed", "The OAuth Access Token must be specified"},
            {TOKEN, "RelationType|feed|targetrequired|true", "A target must be specified"},
            {TOKEN, "RelationType|adgroups", "Either an Id or a target must be specified to retrieve ads."},
            {TOKEN, "RelationType|adreportruns", "You must specify a ScheduledReportId"},
            {TOKEN, "RelationType|adreportschedules", "You must specify an AdAccountId"},
            {TOKEN, "RelationType|reportstats", "A target must be specified"},
            {TOKEN, "RelationType|reportstats|Target|a|FBSelect|spend", "You must select at least one"},
            {TOKEN, "RelationType|reportstats|Target|a|FBSelect|account_id,age,country", "in addition to the Age column"},
            {TOKEN, "RelationType|reportstats|Target|a|FBSelect|account_id,gender,placement", "in addition to the Gender column"},
            {TOKEN, "RelationType|reportstats|Target|a|FBSelect|account_id,country,placement", "in addition to the Country column"},
            {TOKEN, "RelationType|reportstats|Target|a|FBSelect|account_id,impression_device", "both Placement and ImpressionDevice"},
            {TOKEN, "RelationType|reportstats|Target|a|FBSelect|account_id|datestart|soon|dateend|later", "soon"},
        };
        for (String[] c : cases) {
            // The limit of -1 keeps trailing empty strings, so a pair that ends in an empty value
            // still stays a pair.
            Map<String, String> in = inputs(c[1].split("\\|", -1));
            ConnectorException e = assertThrows(ConnectorException.class, () -> run(c[0], in), c[1]);
            assertTrue(e.getMessage().contains(c[2]), e.getMessage());
        }
    }

    @Test
    void descriptionsParse() throws Exception {
        // Parsing only proves that both descriptions are well-formed XML; any parse error surfaces
        // as an exception and fails the test.
        for (String xml : new String[] {new FacebookOperation().describe(), new FacebookSearchConnector().getConnectorInfo()}) {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
        }
    }
}
