/*
 * Exercises FacebookCore against a properties file written to a temporary directory: construction
 * and close, copying configuration and inputs into a request, processing SOAP and plain XML
 * responses, formatting to a stream, and the static type registry. The platform flag, base URL and
 * registrations are static and so are shared across tests.
 */
package TalviVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FacebookCoreTest {
    @TempDir
    Path dir;

    /**
     * Writes the given text as connector.properties and builds a core for service "graph" from
     * that path.
     */
    private FacebookCore core(String settings) throws Exception {
        Path config = dir.resolve("connector.properties");
        Files.writeString(config, settings);
        return new FacebookCore(config.toString(), "graph");
    }

    @Test
    void constructionAndClose() throws Exception {
        // The assertions expect the platform value to turn on useNativeJavaCaller, and a later
        // core built with a null path to turn it off.
        FacebookCore core = core("platform=google_app_engine\n");
        assertTrue(FacebookCore.useNativeJavaCaller);
        assertEquals("google_app_engine", FacebookCore.platform);
        assertTrue(core.getSession() instanceof DefaultSession);
        assertSame(core, core.getHelper().getCore());
        ServiceHelper helper = core.getHelper();
        // After close, the helper kept above reads a null core, and the core's helper and context
        // are null.
        core.close();
        assertNull(helper.getCore());
        assertNull(core.getHelper());
        assertNull(core.getRequestContext());
        new FacebookCore(null, "graph");
        assertFalse(FacebookCore.useNativeJavaCaller);
    }

    @Test
    void requestCarriesConfigurationAndInputs() throws Exception {
        FacebookCore core = core("proxy_server=127.0.0.1\nproxy_port=3128\nlogoperation=yes\n");
        // close() on the input node leads back to the request. Unset keys such as proxy user stay
        // null.
        ConnectorParams params = core.createRequest(null, null, null);
        ConnectorRequest request = ((RequestParamsImpl) params).close();
        assertEquals("graph", request.context.serviceName);
        assertEquals("127.0.0.1", request.context.proxyServer);
        assertEquals("3128", request.context.proxyPort);
        assertEquals("yes", request.context.logOperation);
        assertNull(request.context.proxyUser);

        UrlUtils.setBaseUrl("http://host/svc");
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("target", "act_1");
        table.put("my field", "x y");
        table.put("ids", new ArrayList<>(List.of("1", "2")));
        // "my field" is stored as my_field and reads back under any case. The list is stored under
        // "ids#", one entry per element.
        core.setInputsFromHashtable(params, table);
        assertEquals("act_1", params.get("Target"));
        assertEquals("x y", params.get("MY_FIELD"));
        assertEquals(List.of("1", "2"), ((ResultNode) params).getList("ids#"));
        assertEquals("", params.get("absent"));
        // With no values in the result, the @html key is joined to the base URL with "?".
        assertEquals("http://host/svc?@html", request.getNode("_meta").getAttribute("rss:link"));

        core.setInputsFromRecord(params, new RecordWrapper(Map.of("TimeInterval", "7")));
        assertEquals("7", params.get("timeinterval"));
        assertEquals("http://host/svc", request.context.htmlLink);
    }

    @Test
    void processAndFormatResponses() throws Exception {
        FacebookCore core = core("");
        ConnectorParams params = core.createRequest(null, null, null);
        ConnectorRequest request = ((RequestParamsImpl) params).close();
        // The assertions below expect that, with flattenResults on, up_name is also readable as
        // name.
        request.context.flattenResults = true;
        // Only the Body's leaves reach the result, so the Header's h reads "". htmlLink gains
        // name=Ann, and @html is then joined with "&".
        core.processSoapRequest(params, new ResponseDocument(
                "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Header><h>no</h></s:Header>"
                + "<s:Body><r><up_name>Ann</up_name><id>7</id></r></s:Body></s:Envelope>"));
        ResultNode result = request.getResult();
        assertEquals("Ann", result.get("up_name"));
        assertEquals("Ann", result.get("name"));
        assertEquals("", result.get("h"));
        assertTrue(request.context.htmlLink.contains("name=Ann"));
        assertEquals(request.context.htmlLink + "&@html", request.getNode("_meta").getAttribute("rss:link"));

        // A document with no envelope has all its leaves copied into the same result.
        core.processSoapRequest(params, new ResponseDocument("<a><h>yes</h></a>"));
        assertEquals("yes", result.get("h"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConnectorParams second = core.createRequest(null, null, out);
        core.formatResponse(second, new ResponseDocument("<a><b>1</b></a>"));
        // endsWith allows for the XML declaration the transformer writes first.
        assertTrue(out.toString().endsWith("<a><b>1</b></a>"));
    }

    @Test
    void typeRegistry() {
        // Registrations are static, so the test clears them before and after; the first registered
        // type gets index 0.
        FacebookCore.clearRegistrations();
        ConnectorSpec spec = params -> { };
        ConnectorRecord record = new RecordWrapper(Map.of());
        FacebookCore.registerType(spec, null);
        int index = FacebookCore.indexOfType(spec);
        assertEquals(0, index);
        // Null columns read back as an empty array, and the record stays null until setRecord
        // binds one by index.
        assertEquals(0, FacebookCore.getColumns(index).length);
        assertNull(FacebookCore.getRecord(spec));
        FacebookCore.setRecord(record, index);
        assertSame(record, FacebookCore.getRecord(spec));
        FacebookCore.clearRegistrations();
        assertEquals(-1, FacebookCore.indexOfType(spec));
        assertNull(FacebookCore.getColumns(-1));
    }
}
