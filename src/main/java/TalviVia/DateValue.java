/*
 * Parses text into a UTC LocalDateTime and exposes its year, month, day and epoch seconds.
 */
package TalviVia;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * A point in time (UTC) parsed from a unix timestamp, an ISO date or an ISO date and time.
 */
public class DateValue {
    private LocalDateTime time;

    /**
     * Returns a new value and leaves the receiver unchanged.
     */
    public DateValue parse(String s) {
        DateValue value = new DateValue();
        s = s.trim();
        if (s.matches("-?\\d+")) {
            // Digits are read as epoch seconds.
            value.time = LocalDateTime.ofEpochSecond(Long.parseLong(s), 0, ZoneOffset.UTC);
        } else if (s.length() == 10) {
            value.time = LocalDate.parse(s).atStartOfDay();
        } else if (s.matches(".*([+-]\\d\\d:\\d\\d|Z)$")) {
            // A time ending in an offset or Z is moved to UTC; for example, +02:00 moves it back
            // two hours.
            value.time = OffsetDateTime.parse(s).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        } else {
            // A time with no offset is taken as UTC.
            value.time = LocalDateTime.parse(s);
        }
        return value;
    }

    public int getYear() {
        return time.getYear();
    }

    public int getMonth() {
        return time.getMonthValue();
    }

    public int getDay() {
        return time.getDayOfMonth();
    }

    public long toUnixTimestamp() {
        return time.toEpochSecond(ZoneOffset.UTC);
    }
}
