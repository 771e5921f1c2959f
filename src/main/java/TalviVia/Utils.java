package TalviVia;

import java.util.regex.Pattern;

public class Utils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Splits on sep; the parts are not trimmed. */
    public static String[] split(String s, String sep) {
        return s.split(Pattern.quote(sep), -1);
    }

    public static boolean parseBoolean(String s, boolean dflt) {
        if ("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s)) {
            return true;
        }
        if ("false".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "0".equals(s)) {
            return false;
        }
        return dflt;
    }

    /** The date a text gives, or dflt when it gives none; with no dflt that is an error. */
    public static DateValue parseDate(String s, DateValue dflt) throws ConnectorException {
        try {
            return new DateValue().parse(s);
        } catch (RuntimeException e) {
            if (dflt != null) {
                return dflt;
            }
            throw new ConnectorException("Invalid date: " + s);
        }
    }

    public static String exceptionMessage(Exception e) {
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }
}
