package TalviVia;

/**
 * A header: name and (unfolded) value.
 */
public class MailHeader {
    private String name;
    private String value;

    public MailHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Appends a folded continuation line. A continuation that was decoded from encoded words
     * (unchanged is false) joins without its folding white space.
     */
    public void append(String more, boolean unchanged) {
        value += unchanged ? more : more.trim();
    }
}
