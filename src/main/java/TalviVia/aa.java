package TalviVia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The mail client's default charset (UTF-8 unless set) and text helpers on it.
 */
public class aa {
    private static Charset charset = StandardCharsets.UTF_8;

    /** Sets the default charset; null restores UTF-8. */
    public static void b(String name) {
        charset = name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
    }

    public static String a(byte[] data) {
        return new String(data, charset);
    }

    public static String a(byte[] data, int offset, int length) {
        return new String(data, offset, length, charset);
    }

    public static byte[] f(String text) {
        return text.getBytes(charset);
    }

    public static String d() {
        return charset.name();
    }

    /**
     * Text whose characters are raw 8-bit bytes, decoded again with the default charset; other
     * text is returned as it is.
     */
    public static String d(String text) {
        if (!text.chars().anyMatch(c -> c >= 0x80) || text.chars().anyMatch(c -> c > 0xff)) {
            return text;
        }
        String decoded = new String(text.getBytes(StandardCharsets.ISO_8859_1), charset);
        return decoded.indexOf('\uFFFD') >= 0 ? text : decoded;
    }

    /**
     * prefix + value, folded before white space so that lines stay within width columns where a
     * break can be found.
     */
    public static String a(String prefix, String value, int width) {
        String text = prefix + value;
        StringBuilder out = new StringBuilder();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == ' ' || c == '\t') && i > lineStart) {
                if (i - lineStart > width && lastSpace > lineStart) {
                    out.append(text, lineStart, lastSpace).append("\r\n");
                    lineStart = lastSpace;
                }
                lastSpace = i;
            }
        }
        if (text.length() - lineStart > width && lastSpace > lineStart) {
            out.append(text, lineStart, lastSpace).append("\r\n");
            lineStart = lastSpace;
        }
        return out.append(text.substring(lineStart)).toString();
    }
}
