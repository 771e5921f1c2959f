package TalviVia;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    /** Canonical input name: characters that cannot stand in a name become "_". */
    public static String normalizeKey(String key) {
        return key.trim().replaceAll("[^\\w.#:-]", "_");
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Splits on sep; with trim, each part is trimmed and empty parts are dropped. */
    public static String[] split(String s, boolean trim, String sep) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (true) {
            int end = s.indexOf(sep, start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (trim) {
                part = part.trim();
            }
            if (!trim || part.length() > 0) {
                parts.add(part);
            }
            if (end < 0) {
                return parts.toArray(new String[0]);
            }
            start = end + sep.length();
        }
    }

    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
