package TalviVia;

/**
 * Tokens of IMAP response text: atoms (a "[...]" section may hold spaces), quoted strings, lists
 * in parentheses (returned whole) and literals ({n} CRLF and n bytes, returned as their data).
 */
public class ImapTokenizer {
    private static final java.util.regex.Pattern NEEDS_QUOTES = java.util.regex.Pattern.compile("[\\s(){\"\\\\\\x00-\\x1f\\x7f-\\uffff]");
    private String s;
    private int pos;

    public ImapTokenizer(String s) {
        this.s = s == null ? "" : s;
    }

    /** With strip, one pair of parentheses enclosing the whole text is dropped. */
    public ImapTokenizer(String s, boolean strip) {
        this(s);
        if (strip && this.s.startsWith("(") && end(0) == this.s.length()) {
            this.s = this.s.substring(1, this.s.length() - 1);
        }
    }

    /** The index after the token that starts at i. */
    private int end(int i) {
        char c = s.charAt(i);
        if (c == '"') {
            for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                if (s.charAt(i) == '\\') {
                    i++;
                }
            }
            return Math.min(i + 1, s.length());
        }
        if (c == '(') {
            for (i++; i < s.length();) {
                if (s.charAt(i) == ')') {
                    return i + 1;
                }
                i = s.charAt(i) == ' ' ? i + 1 : end(i);
            }
            return i;
        }
        int close = s.indexOf("}\r\n", i);
        if (c == '{' && close > i && s.substring(i + 1, close).matches("\\d+")) {
            int j = close + 3;
            for (int bytes = 0, n = Integer.parseInt(s.substring(i + 1, close)); j < s.length() && bytes < n;) {
                int length = Character.charCount(s.codePointAt(j));
                bytes += MailCharset.encode(s.substring(j, j + length)).length;
                j += length;
            }
            return j;
        }
        for (; i < s.length() && " ()".indexOf(s.charAt(i)) < 0; i++) {
            if (s.charAt(i) == '[' && s.indexOf(']', i) > 0) {
                i = s.indexOf(']', i);
            }
        }
        return i;
    }

    private static void value(String token, boolean unescape, StringBuffer out) {
        if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")) {
            String inner = token.substring(1, token.length() - 1);
            out.append(unescape ? inner.replaceAll("\\\\(.)", "$1") : inner);
        } else if (token.startsWith("{") && token.indexOf("}\r\n") > 0) {
            out.append(token.substring(token.indexOf("}\r\n") + 3));
        } else {
            out.append(token);
        }
    }

    private String nextRaw() {
        while (pos < s.length() && s.charAt(pos) == ' ') {
            pos++;
        }
        if (pos >= s.length()) {
            return "";
        }
        int start = pos;
        pos = Math.max(end(start), start + 1);
        return s.substring(start, pos);
    }

    /** The next token's value, or "" at the end. */
    public String a() {
        return a(true);
    }

    /** The next token's value; without unescape, a quoted string keeps its backslashes. */
    public String a(boolean unescape) {
        StringBuffer out = new StringBuffer();
        value(nextRaw(), unescape, out);
        return out.toString();
    }

    public boolean c() {
        while (pos < s.length() && s.charAt(pos) == ' ') {
            pos++;
        }
        return pos < s.length();
    }

    /** The value of the last token, taken from inside a trailing list. */
    public String lastValue() {
        String last = "";
        while (c()) {
            last = nextRaw();
        }
        if (last.startsWith("(")) {
            return new ImapTokenizer(last, true).lastValue();
        }
        StringBuffer out = new StringBuffer();
        value(last, true, out);
        return out.toString();
    }

    /** Quotes a command argument; with onlyIfNeeded, an atom that needs no quotes stays as it is. */
    public static String quote(String text, boolean onlyIfNeeded) {
        if (text.length() == 0 || onlyIfNeeded && !NEEDS_QUOTES.matcher(text).find()) {
            return text;
        }
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Appends the value of a token, from an index on, to out; returns the index after it. */
    public static int appendValue(String token, int from, StringBuffer out) {
        value(token.substring(from), true, out);
        return token.length();
    }
}
