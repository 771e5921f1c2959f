import TalviVia.ConnectorParams;
import TalviVia.FacebookCore;
import TalviVia.FacebookOperation;
import TalviVia.ResultRow;
import java.util.Hashtable;

/**
 * A host's part: creates the core on a configuration file, sets the inputs of a request, runs
 * FacebookOperation for reportstats and prints the rows.
 */
public class ReportStats {
    public static void main(String[] args) throws Exception {
        FacebookCore core = new FacebookCore(args[0], "graph");
        ConnectorParams params = core.createRequest(null, null, null);
        Hashtable<String, String> inputs = new Hashtable<>();
        inputs.put("Version", "2.5");
        inputs.put("RelationType", "reportstats");
        inputs.put("Target", "act_1001");
        inputs.put("FBSelect", "campaign_name,spend,age");
        inputs.put("Table", "reportstats");
        inputs.put("datepreset", "last_7_days");
        core.setInputsFromHashtable(params, inputs);
        FacebookOperation operation = new FacebookOperation();
        operation.execute(params);
        for (ResultRow row : operation.getResults()) {
            System.out.println(row);
        }
        core.close();
    }
}
