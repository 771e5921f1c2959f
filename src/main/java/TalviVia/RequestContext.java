/*
 * Mutable set of per-core or per-request settings: the helper it is built with, service name,
 * proxy options, logging, URLs and flattenResults. The other fields start null or false.
 */
package TalviVia;

/**
 * Settings of a core or of one request.
 */
public class RequestContext {
    public ServiceHelper helper;
    public String serviceName;
    public String proxyServer;
    public String proxyPort;
    public String proxyUser;
    public String proxyPassword;
    public String proxySsl;
    public String proxyAuthScheme;
    public String proxyAuto;
    public String logOperation;
    public String baseUrl;
    public String undefinedSno;
    public String htmlLink;
    public boolean flattenResults;

    public RequestContext(ServiceHelper helper) {
        this.helper = helper;
    }
}
