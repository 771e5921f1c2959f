/*
 * Immutable holder of one listed mailbox's name, delimiter and flags text, all set once by the
 * constructor.
 */
package TalviVia;

/**
 * One mailbox of a listing.
 */
public class MailboxInfo {
    public final String mailbox;
    public final String delimiter;
    public final String flags;

    public MailboxInfo(String mailbox, String delimiter, String flags) {
        this.mailbox = mailbox;
        this.delimiter = delimiter;
        this.flags = flags;
    }
}
