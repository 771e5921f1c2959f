package TalviVia;

import jakarta.mail.internet.MimeUtility;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A block of header lines, parsed into headers (MailHeader).
 */
public class HeaderBlock {
    private Vector headers = new Vector();

    public HeaderBlock(String block) {
        for (String line : MailText.split(MailText.toCrlf(block), "\r\n")) {
            addLine(headers, line);
        }
    }

    /** Adds a header line: "Name: value", or a continuation (leading white space) of the last one. */
    public static void addLine(Vector headers, String line) {
        if (line.length() > 0 && Character.isWhitespace(line.charAt(0)) && !headers.isEmpty()) {
            ((MailHeader) headers.lastElement()).append(line, true);
        } else {
            int colon = line.indexOf(':');
            headers.addElement(colon < 0 ? new MailHeader(line.trim(), "") : new MailHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
        }
    }

    public int a() {
        return headers.size();
    }

    public String a(int i) {
        return ((MailHeader) headers.elementAt(i)).getName();
    }

    public String b(int i) {
        return ((MailHeader) headers.elementAt(i)).getValue();
    }

    /** Decodes the RFC 2047 encoded words of a header value. */
    public static String decodeWords(String value) {
        try {
            return MimeUtility.decodeText(value);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
