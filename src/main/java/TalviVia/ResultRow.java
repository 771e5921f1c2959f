package TalviVia;

import java.util.LinkedHashMap;

/**
 * One result row handed to the caller: column names and values in order.
 */
public class ResultRow extends LinkedHashMap<String, String> {
}
