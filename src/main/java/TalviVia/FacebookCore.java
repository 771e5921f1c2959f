/*
 * Builds connector requests from a configuration file and service name, fills their "_input" node
 * from a hashtable or record, runs processing or formatting against a response document, and adds
 * a link to each finished request's "_meta" node. The constructor wires helper, request context
 * and session together and writes platform settings into static fields that every instance shares.
 * Callers get a ConnectorParams from createRequest and pass it back to the set-inputs, processing
 * or formatting methods, which unwrap it with close(). Three static parallel vectors map spec
 * classes to column arrays and records by index.
 */
package TalviVia;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class FacebookCore {
    /**
     * Empty constant.
     */
    static final String EMPTY = "";

    /**
     * Local cache file suffix constant(".cache").
     */
    static final String CACHE_SUFFIX = ".cache";

    static final String PROTOCOL_KEY = "x";

    /**
     * Local cache prefix constant("rsbcache://local/").
     */
    static final String LOCAL_CACHE_PREFIX = "rsbcache://local/";

    public static final String VERSION = "v2";

    /**
     * Default for undefinedSno, which createRequest copies into every request context.
     */
    static final String INVALID_SNO = "INVALID_UNDEFINED_SNO";

    public static final String NAMESPACE = "http://www.vendor.example/ns?RsbOps/v2/";

    public static final String ANONYMOUS_NAMESPACE = NAMESPACE + "anonymous/";

    /**
     * Whether the native Java caller is used; set from the configuration.
     */

    public static boolean useNativeJavaCaller = false;

    private static Set instances = null;
    private File[] cacheDirs = null;

    /**
     * Static, so each constructor whose configuration has a "platform" key overwrites it for all
     * instances.
     */
    public static String platform = "Java";

    private String configFile = null;

    private String serviceName = null;

    private RequestContext requestContext = null;

    private ServiceHelper helper = null;

    private String undefinedSno = INVALID_SNO;

    private int mode = 0;

    private ConnectorSession session = null;

    private ConnectorListener listener = null;

    /**
     * The three registry vectors stay the same length because registerType appends to all of them
     * at once, so index i names one registration in each.
     */
    private static Vector registeredTypes = new Vector();
    private static Vector registeredColumns = new Vector();
    private static Vector registeredRecords = new Vector();

    private static void applyLinkMeta(ConnectorRequest request) {
        String htmlUrl = UrlUtils.buildUrl(request.getResult());
        ResultNode resultNode = request.getNode("_meta");
        // The link is the URL built from the result with the "@html" key added; the context keeps
        // that URL as it is.
        resultNode.setAttribute("rss:link", htmlUrl + (htmlUrl.indexOf('?') < 0 ? "?" : "&") + "@html");
        request.context.htmlLink = htmlUrl;
    }

    /**
     * A null config path becomes "", which then reaches ConnectorProperties and each request's
     * baseUrl. The helper is created first because the request context takes it, and the session
     * takes the context.
     */
    public FacebookCore(String configFile, String serviceName) throws ConnectorException {
        if (configFile == null) {
            this.configFile = "";
        } else {
            this.configFile = configFile;
        }
        this.serviceName = serviceName;
        helper = new ServiceHelper(this);
        this.requestContext = new RequestContext(this.helper);
        this.session = new DefaultSession(serviceName, requestContext);
        ConnectorProperties config = new ConnectorProperties(this.configFile);
        // Any value other than "true", in any case, or a missing key resets the shared flag to
        // false even if an earlier instance set it. A "google_app_engine" platform forces it to
        // true whatever that key says.
        useNativeJavaCaller = "true".equalsIgnoreCase(config.getProperty("use_native_java_caller"));
        String _platform = config.getProperty("platform");
        if (_platform != null) {
            if (_platform.equalsIgnoreCase("google_app_engine")) {
                useNativeJavaCaller = true;
            }
            platform = _platform;
        }
    }

    public ConnectorSession getSession() {
        return session;
    }

    public String getConfigFile() {
        return configFile;
    }

    public String getServiceName() {
        return serviceName;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public ServiceHelper getHelper() {
        return helper;
    }

    /**
     * Keys that UrlUtils.findKey does not recognise are normalised first. A String value is stored
     * under its key. Each element of an ArrayList value is stored under key + "#" and must be a
     * String. Values of other types are skipped. A null hashtable adds no inputs, but the request
     * is still finished and linked.
     */
    public void setInputsFromHashtable(ConnectorParams paramsCache, Hashtable hashtable) throws ConnectorException {
        ConnectorRequest request = ((RequestParamsImpl)paramsCache).close();
        ResultNode inputData = request.getNode("_input");
        inputData.setWildcard("*");
        if (hashtable != null) {
            Enumeration keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                Object value = hashtable.get(key);
                if (UrlUtils.findKey(key) == null) {
                    key = StringUtils.normalizeKey(key);
                }
                if (value instanceof String) {
                    String sValue = (String)value;
                    inputData.put(key, sValue);
                } else if (value instanceof ArrayList) {
                    ArrayList aValue = (ArrayList)value;
                    for (Object aAValue : aValue) {
                        String sValue = (String)aAValue;
                        inputData.put(key + "#", sValue);
                    }
                }
            }
        }
        request.finish();
        // Runs after finish, so the link is built from the result as finish leaves it.
        applyLinkMeta(request);
    }

    /**
     * Same sequence as setInputsFromHashtable, but the fields come in one putRecord call from the
     * wrapped record.
     */
    public void setInputsFromRecord(ConnectorParams paramsCache, ConnectorRecord record) throws ConnectorException {
        ConnectorRequest request = ((RequestParamsImpl)paramsCache).close();
        ResultNode inputData = request.getNode("_input");
        inputData.setWildcard("*");
        inputData.putRecord(((RecordWrapper)record).getFields(), false);
        request.finish();
        applyLinkMeta(request);
    }

    /**
     * The configuration is re-read on every call. Each proxy or logoperation property is copied
     * only when present, so missing keys leave the request context's own values unchanged. The
     * returned wrapper is what the other methods unwrap with close().
     */
    public ConnectorParams createRequest(ConnectorInput input, OutputStream cacheOut, OutputStream responseWriter) {
        ConnectorRequest request = new ConnectorRequest(this, input, cacheOut, responseWriter);
        ThreadState ts = ThreadStates.getCurrent();
        Object objRec = null;
        if (ts != null) {
            objRec = ts.getValue();
            if (objRec != null) {

            }
        }
        request.context.serviceName = serviceName;
        ConnectorProperties config = new ConnectorProperties(configFile);
        String str = config.getProperty("proxy_server");
        if (str != null) {
            request.context.proxyServer = str;
        }
        str = config.getProperty("proxy_port");
        if (str != null) {
            request.context.proxyPort = str;
        }
        str = config.getProperty("proxy_user");
        if (str != null) {
            request.context.proxyUser = str;
        }
        str = config.getProperty("proxy_password");
        if (str != null) {
            request.context.proxyPassword = str;
        }
        str = config.getProperty("proxy_ssl");
        if (str != null) {
            request.context.proxySsl = str;
        }
        str = config.getProperty("proxy_authscheme");
        if (str != null) {
            request.context.proxyAuthScheme = str;
        }
        str = config.getProperty("proxy_auto");
        if (str != null) {
            request.context.proxyAuto = str;
        }
        str = config.getProperty("logoperation");
        if (str != null) {
            request.context.logOperation = str;
        }
        // The context's baseUrl receives the configuration file path, not a URL.
        request.context.baseUrl = configFile;
        request.context.undefinedSno = undefinedSno;
        return new RequestParamsImpl(request);
    }

    /**
     * Unlike the other request methods, this one neither finishes the request nor adds the "_meta"
     * link.
     */
    public void formatResponse(ConnectorParams paramsCache, ResponseDocument src) throws ConnectorException {
        ConnectorRequest request = ((RequestParamsImpl)paramsCache).close();
        new ResponseFormatter().format(request, src);
    }

    public void processSoapRequest(ConnectorParams paramsCache, ResponseDocument src) throws ConnectorException {
        ConnectorRequest request = ((RequestParamsImpl) paramsCache).close();
        // Any non-null "@soap" attribute selects SoapProcessor; otherwise DefaultProcessor handles
        // the document.
        boolean isSoap = ((src.getAttribute("@soap") != null));
        (isSoap ? new SoapProcessor() : new DefaultProcessor()).process(request, src);
        request.finish();
        if (request.context.flattenResults == true) {
            ResultNode result = request.getResult();
            // With flattening on, each "up_" key is copied without its first three characters, so
            // "up_name" also becomes "name". The prefixed key is kept, and an existing unprefixed
            // key is overwritten.
            Vector keys = result.getKeys("up_*");
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.get(i);
                String value = result.get(key);
                result.put(key.substring(3), value);
            }
        }
        applyLinkMeta(request);
    }

    /**
     * Only the helper and request context are released; session and listener stay set. A second
     * call skips helper.close because helper is already null.
     */
    public void close() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        requestContext = null;
    }

    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public ConnectorListener getListener() {
        return listener;
    }

    public void setListener(ConnectorListener l) {
        listener = l;
    }

    /**
     * A null spec registers nothing. Columns may be null, and the record slot starts null until
     * setRecord fills it.
     */
    public static void registerType(ConnectorSpec spec, ConnectorRecord[] columns) {
        if (spec != null) {
            registeredTypes.add(spec);
            registeredColumns.add(columns);
            registeredRecords.add(null);
        }
    }

    /**
     * Fresh vectors replace the old ones, so indexes taken before this call no longer refer to
     * anything.
     */
    public static void clearRegistrations() {
        registeredTypes = new Vector();
        registeredColumns = new Vector();
        registeredRecords = new Vector();
    }

    /**
     * Matches on the exact runtime class, not on equals or subclassing. The loop does not stop
     * early, so with duplicate registrations the last index wins; -1 means none. The spec must be
     * non-null.
     */
    public static int indexOfType(ConnectorSpec spec) {
        int index = -1;
        for (int i = 0; i < registeredTypes.size(); i++) {
            ConnectorSpec cs = (ConnectorSpec) registeredTypes.get(i);
            if (spec.getClass() == cs.getClass()) {
                index = i;
            }
        }
        return index;
    }

    /**
     * An index of -1 yields null, while a registration made with null columns yields an empty
     * array.
     */
    public static ConnectorRecord[] getColumns(int index) {
        ConnectorRecord[] columns = null;
        if (index != -1) {
            columns = (ConnectorRecord[]) registeredColumns.get(index);
            if (columns == null) {
                columns = new ConnectorRecord[0];
            }
        }
        return columns;
    }

    /**
     * The index must come from a current registration, or Vector.set throws.
     */
    public static void setRecord(ConnectorRecord record, int index) {
        registeredRecords.set(index, record);
    }

    /**
     * Returns null both for an unregistered spec and for one whose record has not been set yet.
     */
    public static ConnectorRecord getRecord(ConnectorSpec spec) {
        ConnectorRecord record = null;
        int index = indexOfType(spec);
        if (index != -1) {
            record = (ConnectorRecord) registeredRecords.get(index);
        }
        return record;
    }
}
