package TalviVia;

import org.eclipse.angus.mail.imap.protocol.BASE64MailboxEncoder;

/**
 * Mailbox names in IMAP's modified UTF-7.
 */
public class MailboxNameEncoder {
    public static String encode(String name) {
        return BASE64MailboxEncoder.encode(name);
    }
}
