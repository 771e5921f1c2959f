package TalviVia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Text, charset and Base64 helpers of the mail client.
 */
public class MailText {
    /** Decodes with a named charset; "" (or one not known) means the default charset. */
    public static String decode(byte[] data, String charset) {
        return isEmpty(charset) || !Charset.isSupported(charset) ? MailCharset.decode(data) : new String(data, Charset.forName(charset));
    }

    public static String toText(int number) {
        return Integer.toString(number);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Encodes with a named charset; received bytes (see MailCharset.receivedText) come back as they were. */
    public static byte[] encode(String text, String charset) {
        return MailCharset.encode(text, Charset.forName(charset));
    }

    /** The text from an index on; "" past the end. */
    public static String tail(String text, int from) {
        return from >= text.length() ? "" : text.substring(Math.max(from, 0));
    }

    /** The value of two hex digits, or the value of "?" when they are not hex. */
    public static long parseHex(String hex) {
        try {
            return Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return '?';
        }
    }

    /** Splits on a separator, leaving out empty parts. */
    public static String[] split(String text, String separator) {
        List<String> parts = new ArrayList<>();
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    /** Line ends made CRLF. */
    public static String toCrlf(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
    }

    /** Base64 decoding; characters outside the alphabet (line breaks) are skipped. */
    public static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    public static String fromLatin1(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /** The bytes of a SASL challenge given in Base64. */
    public static byte[] decodeChallenge(String text) {
        return decodeBase64(text);
    }
}
