package TalviVia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the operations that run a target connector: loads the request's inputs, connection
 * settings (the core's configuration file) and query values, runs the target with a row handler
 * and hands the collected rows to the caller.
 */
public class BaseOperation {
    protected ConnectorInput input;
    protected DataItem connectionProps;
    protected DataItem sourceQuery;
    protected ConnectorParams targetParams = new ResultNode();
    protected String target;
    protected String searchTerms;
    protected ConnectorSpec targetOperation;
    protected DataItem pseudoColumnItem;
    protected int limit = 50;
    protected List<ResultRow> results = new ArrayList<>();
    private ConnectorRequest request;

    /**
     * With the request's params: reads the inputs and settings. With targetParams: copies every
     * input into them but datepreset, which reaches them only through the operation's date rule.
     */
    protected void loadParameters(ConnectorParams params) throws ConnectorException {
        if (params == targetParams) {
            ResultNode inputs = (ResultNode) input;
            for (String key : inputs.getKeys("*")) {
                if (key.equalsIgnoreCase("datepreset")) {
                    continue;
                }
                for (String value : inputs.getList(key)) {
                    targetParams.setValue(key, value);
                }
            }
            return;
        }
        RequestParamsImpl requestParams = (RequestParamsImpl) params;
        request = requestParams.close();
        input = requestParams;
        sourceQuery = requestParams;
        ResultNode settings = new ResultNode();
        ConnectorProperties config = new ConnectorProperties(request.core.getConfigFile());
        for (String name : config.stringPropertyNames()) {
            settings.put(name, config.getProperty(name));
        }
        connectionProps = settings;
        target = input.getValue("Target");
        searchTerms = input.getValue("SearchTerms");
        try {
            limit = Integer.parseInt(input.getValue("Limit"));
        } catch (NumberFormatException ignored) {
        }
    }

    /** Each input becomes a pseudo column of every row. */
    protected void addPseudoColumns(DataItem item, ConnectorInput input) throws ConnectorException {
        ResultNode inputs = (ResultNode) input;
        for (String key : inputs.getKeys("*")) {
            item.setValue(key, inputs.get(key));
        }
    }

    /** Adds the table's required columns to the requested Fields. */
    protected void addRequiredColumns() throws ConnectorException {
        String fields = targetParams.getValue("Fields");
        if (Utils.isNullOrEmpty(fields)) {
            return;
        }
        DataItem query = input.createItem();
        query.setValue("query:table", sourceQuery.getValue("Table"));
        for (DataItem column : ((SchemaProvider) input).getColumns(new ColumnFilter(), query)) {
            String name = column.getValue("name");
            if (Utils.parseBoolean(column.getValue("other:required"), false)
                    && !Arrays.asList(Utils.split(fields.toLowerCase(), ",")).contains(name.toLowerCase())) {
                fields += "," + name;
            }
        }
        targetParams.setValue("Fields", fields);
    }

    protected void prepareRuntime() throws ConnectorException {
        results = new ArrayList<>();
    }

    /** Runs the operation on the request's settings; each row gets the pseudo columns it lacks. */
    protected void runOperation(ConnectorSpec operation, ConnectorParams params, RowHandler handler) throws ConnectorException {
        if (operation instanceof BaseConnector) {
            BaseConnector connector = (BaseConnector) operation;
            connector.request = request;
            connector.rowHandler = row -> {
                ResultNode pseudo = (ResultNode) pseudoColumnItem;
                for (String key : pseudo.getKeys("*")) {
                    if (((ResultNode) row).getKeys(key).isEmpty()) {
                        row.setValue(key, pseudo.get(key));
                    }
                }
                handler.addResultRow(row);
            };
        }
        operation.execute(params);
    }

    /** Keeps at most limit rows and stores them in the request's result. */
    protected void applyClientSideOperations() throws ConnectorException {
        if (limit > 0 && results.size() > limit) {
            results = new ArrayList<>(results.subList(0, limit));
        }
        for (ResultRow row : results) {
            BaseConnector.storeRow(request.getResult(), row);
        }
    }

    public List<ResultRow> getResults() {
        return results;
    }
}
