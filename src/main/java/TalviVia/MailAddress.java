package TalviVia;

/**
 * An address: display name, mailbox@host, and its kind (0 to, 1 cc, 2 bcc).
 */
public class MailAddress {
    private String personal;
    private String address;
    private String comment;
    private int kind;

    public MailAddress(String personal, String address, String comment, int kind) {
        this.personal = personal;
        this.address = address;
        this.comment = comment;
        this.kind = kind;
    }

    /** "Name <mailbox@host>", or the address alone when there is no name. */
    public String format() {
        return personal.length() == 0 ? address : personal + " <" + address + ">";
    }

    public void a(int kind) {
        this.kind = kind;
    }
}
