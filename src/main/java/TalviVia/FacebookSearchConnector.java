/*
 * Turns connector inputs into one Graph API request and runs it, and also publishes an XML
 * description of the inputs it accepts. execute stores the parameters on the instance and sets the
 * result XPath (plus any extra ones). It then uses the caller's URL as given or builds one from
 * Version, Target and the report-stats options in buildReportStatsUrl. It adds an access token
 * when the URL lacks one and passes the final URL to executeRequest. getConnectorInfo is separate
 * from that flow and only returns a fixed descriptor string with the inherited input blocks
 * spliced in.
 */
package TalviVia;

public class FacebookSearchConnector extends BaseConnector implements ConnectorSpec {


    public void execute(ConnectorParams params) throws ConnectorException {
        // Stored on the instance first, so it is in place before any of the inherited calls below
        // run.
        this.params = params;

        // Records are read from the data array of the JSON response; any extra XPaths are
        // registered after this one.
        setXPath("/json/data");

        if (!StringUtils.isNullOrEmpty(params.get("ExtraXPaths"))){
          // A comma-separated list: "a,b" yields two addXPath calls, made in the listed order.
          String[] extraXPaths = StringUtils.split(params.get("ExtraXPaths"), true, ",");
          for(String xpath : extraXPaths) {
            addXPath(xpath);
          }
        }

        // A non-empty URL is used verbatim, so every report-stats input below is skipped; only the
        // token step still applies to it.
        String url = params.get("URL");

        if (StringUtils.isNullOrEmpty(url)) {
          String base = String.format("https://graph.facebook.com/v%1$s/", params.get("Version")) + params.get("Target") + "/";
          url = buildReportStatsUrl(params, base);
        }

        // The token is appended only when the URL has no "access_token=" anywhere and an
        // AccessToken input is present. A leading "&" is used because built URLs already contain
        // "?".
        if (url.indexOf("access_token=") < 0 && !StringUtils.isNullOrEmpty(params.get("AccessToken"))){
          url += "&access_token=" + StringUtils.encode(params.get("AccessToken"));
        }

        // Receives the final URL, whether it was supplied or built here, with the token possibly
        // appended.
        executeRequest(params, url);
    }

    @Override
    public String buildReportStatsUrl(ConnectorParams params, String urlStart) throws ConnectorException {
        String url = urlStart + "reportstats?";
        // The default of 50 stays if Limit is absent or Integer.parseInt throws. For example,
        // "abc" still yields limit 50, "20" yields "&limit=20" and "200" yields "&limit=50".
        int limit = 50;
        if(!StringUtils.isNullOrEmpty(params.get("Limit"))){
            try {
                limit = Integer.parseInt(params.get("Limit"));
            } catch (Exception ignored) {
            }
        }
        // Page size is capped at 50
        url += (limit < 50) ? ("&limit=" + limit) : "&limit=50";
        if(!StringUtils.isNullOrEmpty(params.get("ReportRunId"))){
            url += "&report_run_id=" + params.get("ReportRunId");
        }
        if(!StringUtils.isNullOrEmpty(params.get("Fromdatetime"))){
            // since, until and offset go through formatValue, while the text options further down
            // go through StringUtils.encode.
            url += "&since=" + formatValue(params.get("Fromdatetime"));
        }
        if(!StringUtils.isNullOrEmpty(params.get("ToDateTime"))){
            url += "&until=" + formatValue(params.get("ToDateTime"));
        }
        if(!StringUtils.isNullOrEmpty(params.get("Offset"))){
            url += "&offset=" + formatValue(params.get("Offset"));
        }
        if(!StringUtils.isNullOrEmpty(params.get("Fields"))){
            // The Fields input is sent under the parameter name data_columns.
            url += "&data_columns=" + StringUtils.encode(params.get("Fields"));
        }
        if(!StringUtils.isNullOrEmpty(params.get("TimeInterval"))){
            url += "&time_interval=" + StringUtils.encode(params.get("TimeInterval"));
        }
        if(!StringUtils.isNullOrEmpty(params.get("TimeIncrement"))){
            url += "&time_increment=" + StringUtils.encode(params.get("TimeIncrement"));
        }
        if(!StringUtils.isNullOrEmpty(params.get("DatePreset"))){
            url += "&date_preset=" + StringUtils.encode(params.get("DatePreset"));
        }
        if(!StringUtils.isNullOrEmpty(params.get("ExtraUrlParameters"))){
            // An "&" is added only when the text lacks one. "foo=1" becomes "&foo=1" and "&foo=1"
            // is kept as is; the rest of the text is appended unencoded.
            url += (params.get("ExtraUrlParameters").startsWith("&")) ? "" : "&";
            url += params.get("ExtraUrlParameters");
        }

        return url;
    }

    public String getConnectorInfo() {
        // The descriptor is built purely by appending in order. The position of each append is its
        // position in the returned XML, and the opening rsb:info tag must come first and the
        // closing one last.
        StringBuffer xml = new StringBuffer();
        xml.append("<rsb:info                    desc='Performs a generic search on a given type.'>");
        xml.append("<input name='URL'            desc='Setting a URL will cause the search to ignore all other inputs. A search will be performed exclusively with the passed URL. For example, a url returned as nextpage or prevpage could be used here.' />");
        xml.append("<input name='RelationType'   desc='The type of relationships to return. For instance: accounts, activities, albums, books, checkins, comments, conversations, events, feed, friends, games, groups, inbox, insights, interests, likes, links, locations, messages, movies, music, notes, notifications, outbox, permissions, photos, posts, statuses, tagged, tags, television, videos, videouploads' required='true' />");
        xml.append("<input name='Target'         desc='The id or username of the object you are getting a relationship for.' required='true'/>");
        xml.append("<input name='Limit'          desc='The maximum number of results to return per page.' default='50' />");
        xml.append("<input name='ReportRunId'  desc='The report run use when retrieve data. This acts as an override for other inputs since all filters and response columns will already be specified when the report is run.' />");
        xml.append("<input name='Fields'         desc='The fields to request from facebook.' />");
        xml.append("<input name='Fromdatetime'   desc='A beginning datetime in a unix timestamp. Generally used for paging. Only results after this date will return.' />");
        xml.append("<input name='ToDateTime'     desc='An ending datetime in a unix timestamp. Generally used for paging. Only results before this date will return.' />");
        xml.append("<input name='Offset'         desc='An offset for the results. Not commonly used now that since and until are available.' />");
        xml.append("<input name='ExtraUrlParameters' desc='Any other extra url parameters to include that are not generally available except for very specific relationships.' />");
        xml.append("<input name='TimeInterval'   desc='A timestamp object in the format {time_start, time_stop} or date object {day_start, day_stop}.' />");
        xml.append("<input name='TimeIncrement'  desc='The number of days of data aggregation. An int (1-90) or one of monthly or all_days. Defaults to 1 if not set.' />");
        xml.append("<input name='ExtraXPaths'  desc='Extra xpaths to specify in the event that there are sibling values to the standard XPath we also need to specify.' />");
        xml.append("<input name='DatePreset'     desc='An alternative to specifying the DateStart and DateEnd. A date range will automatically be calculated based on the specified preset value.'  values='today,yesterday,this_week,last_week,last_7_days,last_14_days,last_28_days,last_30_days,last_90_days,this_month,last_month,last_3_months'/>");
        // baseInputs and commonInputs are inherited fields whose text is inserted here, between
        // the connector-specific inputs and the aggregate, network and logging inputs.
        xml.append(baseInputs);
        xml.append(commonInputs);
        xml.append("<input name='RelativeAggregateXPaths#'     desc='A list of relative xpaths to aggregates that should be pushed. These are relative to the actual xpath which is determined by the operation.' /><input name='RelativeAggregateXPathName#'      desc='A list of names to output for the aggregates.' /><input name='AggregateFormat'      desc='The format for aggregate columns.' default='json' />");
        xml.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        // The proxy inputs are one long fragment. Several of them carry a source attribute naming
        // the setting they map to.
        xml.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        xml.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
        xml.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
        xml.append("<input name='sslcert'            desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thunbprint or the SHA1 thumbprint. If not specified any valid certificate will be accepted.' def='TRUSTED'/>");
        xml.append("<input name='internalconfig#'    desc='Sets a configuration setting on component.'/>");
        xml.append("");
        // A single wildcard output is declared because the returned columns depend on the search
        // performed.
        xml.append("<output name='facebook:*'     desc='Output will be dependent upon the search.' />");
        xml.append("</rsb:info>");
        return xml.toString();
    }

}
