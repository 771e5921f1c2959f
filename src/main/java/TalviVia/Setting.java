/*
 * Holds one named setting request, where a null value marks a read. The accessors compare the
 * name, return the raw value, or parse it as a boolean, int or long.
 */
package TalviVia;

/**
 * One settings request: a name, and the value to store, or none to read the setting.
 */
public class Setting {
    private String name;
    private String value;

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The name compares without regard to case, so "Timeout" matches "timeout".
     */
    public boolean a(String settingName) {
        return name.equalsIgnoreCase(settingName);
    }

    /** True for a read. */
    public boolean b() {
        return value == null;
    }

    public String d() {
        return value;
    }

    public String e() {
        return value;
    }

    /**
     * Only "true" in any case, or exactly "1", counts as true; "yes" and null give false.
     */
    public boolean f() {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Surrounding spaces are trimmed, so " 30 " gives 30, and other text becomes MailException
     * 101. A null value throws NullPointerException from trim instead.
     */
    public int g() {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new MailException(101, "Invalid number for " + name + ": " + value);
        }
    }

    public long h() {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new MailException(101, "Invalid number for " + name + ": " + value);
        }
    }
}
