/*
 * Acts as a request's input parameters: creating one registers it in the request's node map under
 * "_input", and close hands back the owning request. getColumns answers schema queries by parsing
 * the schema.xml resource again on each call.
 */
package TalviVia;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The parameters of a request: the request's "_input" node. It is also the operation's input, and
 * gives the columns of the tables in the schema resource (schema.xml).
 */
public class RequestParamsImpl extends ResultNode implements ConnectorInput, SchemaProvider {
    private ConnectorRequest request;

    public RequestParamsImpl(ConnectorRequest request) {
        this.request = request;
        request.nodes.put("_input", this);
    }

    public ConnectorRequest close() {
        return request;
    }

    public DataItem createItem() {
        return new ResultItem();
    }

    public DataItem[] getColumns(ColumnFilter filter, DataItem query) throws ConnectorException {
        List<DataItem> columns = new ArrayList<>();
        // The resource name resolves against this class's package. If the resource is missing, the
        // stream is null, parsing fails, and the caller gets a ConnectorException.
        try (InputStream in = RequestParamsImpl.class.getResourceAsStream("schema.xml")) {
            NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("table");
            for (int t = 0; t < tables.getLength(); t++) {
                Element table = (Element) tables.item(t);
                // Table names compare without regard to case, so a table named Posts serves
                // query:table posts. Every matching table adds its columns.
                if (!table.getAttribute("name").equalsIgnoreCase(query.getValue("query:table"))) {
                    continue;
                }
                // This finds column elements at any depth below the table, not only its direct
                // children.
                NodeList list = table.getElementsByTagName("column");
                for (int c = 0; c < list.getLength(); c++) {
                    ResultItem column = new ResultItem();
                    NamedNodeMap attributes = list.item(c).getAttributes();
                    for (int a = 0; a < attributes.getLength(); a++) {
                        // Each attribute of a column becomes one value of the row; for example,
                        // name="id" type="string" gives the keys name and type.
                        column.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
                    }
                    if (filter.accepts(column)) {
                        columns.add(column);
                    }
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        // When no table matches, the result is an empty array, not null.
        return columns.toArray(new DataItem[0]);
    }
}
