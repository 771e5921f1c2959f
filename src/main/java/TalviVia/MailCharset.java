package TalviVia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The mail client's default charset (UTF-8 unless set) and text helpers on it.
 */
public class MailCharset {
    private static Charset charset = StandardCharsets.UTF_8;
    /** Received bytes 0x80-0xff stand as the characters RAW + byte (U+DC80-U+DCFF, lone surrogates). */
    private static final int RAW = 0xDC00;

    /** Sets the default charset; null restores UTF-8. */
    public static void setCharset(String name) {
        charset = name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
    }

    public static String decode(byte[] data) {
        return new String(data, charset);
    }

    /**
     * Received bytes as text of one character per byte, so that a literal's octets can be counted
     * in characters: ASCII as it is, 0x80-0xff as RAW + byte, which encode turns back into the same byte.
     */
    public static String receivedText(byte[] data, int offset, int length) {
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            int b = data[offset + i] & 0xff;
            text[i] = (char) (b < 0x80 ? b : RAW + b);
        }
        return new String(text);
    }

    /** Encodes with the default charset; received bytes (see receivedText) come back as they were. */
    public static byte[] encode(String text) {
        return encode(text, charset);
    }

    static byte[] encode(String text, Charset encoding) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (isRaw(text, i)) {
                out.writeBytes(text.substring(start, i).getBytes(encoding));
                out.write(text.charAt(i) - RAW);
                start = i + 1;
            }
        }
        out.writeBytes(text.substring(start).getBytes(encoding));
        return out.toByteArray();
    }

    private static boolean isRaw(String text, int i) {
        char c = text.charAt(i);
        return c >= RAW + 0x80 && c <= RAW + 0xff && (i == 0 || !Character.isHighSurrogate(text.charAt(i - 1)));
    }

    public static String getName() {
        return charset.name();
    }

    /**
     * Text holding received 8-bit bytes, decoded again with the default charset (bytes not valid in
     * it stand for their ISO-8859-1 characters); other text is returned as it is.
     */
    public static String decodeReceived(String text) {
        if (java.util.stream.IntStream.range(0, text.length()).noneMatch(i -> isRaw(text, i))) {
            return text;
        }
        String decoded = new String(encode(text), charset);
        return decoded.indexOf('\uFFFD') >= 0 ? new String(encode(text, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1) : decoded;
    }

    /**
     * prefix + value, folded before white space so that lines stay within width columns where a
     * break can be found.
     */
    public static String fold(String prefix, String value, int width) {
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
