package TalviVia;

/**
 * A row as an operation builds it.
 */
public class ResultItem extends ResultNode {
    public ResultRow toResultRow() {
        ResultRow row = new ResultRow();
        for (String key : getKeys("*")) {
            row.put(key, get(key));
        }
        return row;
    }
}
