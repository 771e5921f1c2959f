package TalviVia;

/**
 * Chooses the columns a schema gives; the default takes them all.
 */
public class ColumnFilter {
    public boolean accepts(DataItem column) {
        return true;
    }
}
