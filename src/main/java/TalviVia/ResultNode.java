package TalviVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Named values and attributes. Names are matched without regard to letter case and keep the case
 * they were first given in. A name ending in "#" holds a list: put appends to it. An absent name
 * reads as "".
 */
public class ResultNode implements ConnectorParams {
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, List<String>> values = new HashMap<>();
    private final Map<String, String> attributes = new HashMap<>();
    private String wildcard;

    public void put(String key, String value) {
        String lower = key.toLowerCase();
        names.putIfAbsent(lower, key);
        List<String> list = key.endsWith("#") ? values.get(lower) : null;
        if (list == null) {
            list = new ArrayList<>();
            values.put(lower, list);
        }
        list.add(value);
    }

    public String get(String key) {
        List<String> list = values.get(key.toLowerCase());
        return list == null || list.get(0) == null ? "" : list.get(0);
    }

    /** All values of a name; one for a plain name, each appended one for a name ending in "#". */
    public List<String> getList(String key) {
        List<String> list = values.get(key.toLowerCase());
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Names that match a pattern in which "*" stands for any text, in the order first stored. */
    public Vector<String> getKeys(String pattern) {
        Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
        Vector<String> keys = new Vector<>();
        for (String name : names.values()) {
            if (regex.matcher(name).matches()) {
                keys.add(name);
            }
        }
        return keys;
    }

    public String getValue(String name) {
        return get(name);
    }

    public void setValue(String name, String value) {
        put(name, value);
    }

    public void removeValue(String name) {
        names.remove(name.toLowerCase());
        values.remove(name.toLowerCase());
    }

    /** Stores each field; with clear, the values stored before are dropped first. */
    public void putRecord(Map<String, String> fields, boolean clear) {
        if (clear) {
            names.clear();
            values.clear();
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            put(field.getKey(), field.getValue());
        }
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** The pattern of the names this node takes. */
    public void setWildcard(String pattern) {
        wildcard = pattern;
    }
}
