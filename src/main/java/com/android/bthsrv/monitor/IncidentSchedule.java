package com.android.bthsrv.monitor;

import com.belrorel.entities.monitor.IncidentConfig;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.concurrent.ConcurrentHashMap;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared active-window test for watchdogs/incidents.
 *
 * <p>A watchdog evaluates only while {@code now} falls inside its window: days
 * in {@code scheduleDays} (three-letter names, MON..SUN) and time-of-day in
 * {@code [activeFrom, activeTo)} interpreted in {@code scheduleTz} — falling
 * back to the device zone, then the system zone. An invalid window keeps the
 * watchdog ON.
 */
final class IncidentSchedule {

    private static final Logger log =
            LoggerFactory.getLogger(IncidentSchedule.class);

    /** End-of-day sentinel accepted by the 'HH:MM'-exclusive window form. */
    private static final LocalTime END_OF_DAY = LocalTime.of(23, 59);

    /** Rate limit for invalid-config notices so a bad window doesn't spam the log per tick. */
    private static final Set<String> warned =
            ConcurrentHashMap.newKeySet();

    private IncidentSchedule() {}

    private static void warnOnce(IncidentConfig config, String problem) {
        // The key includes lastUpdated, so an edited config warns again. Entries are never
        // removed.
        if (warned.add(config.getId() + ":" + config.getLastUpdated() + ":" + problem)) {
            log.warn("watchdog {}: {}", config.getId(), problem);
        }
    }

    /** True when the watchdog may evaluate at {@code nowMs}; null/unscheduled is always active. */
    static boolean isActive(IncidentConfig config, long nowMs, ZoneId deviceZone) {
        if (config == null) {
            return true;
        }
        List<String> days = config.getScheduleDays();
        String from = StringUtils.trimToEmpty(config.getActiveFrom());
        String to = StringUtils.trimToEmpty(config.getActiveTo());
        boolean hasDays = days != null && !days.isEmpty();
        boolean hasWindow = !from.isEmpty() || !to.isEmpty();
        // Neither days nor times set means the watchdog is always active.
        if (!hasDays && !hasWindow) {
            return true; // unscheduled — always on
        }

        // A time window without days applies on every weekday.
        Set<DayOfWeek> activeDays =
                hasDays ? parseDays(days) : EnumSet.allOf(DayOfWeek.class);
        // One bad day token makes the whole list unreadable, and the watchdog stays on.
        if (activeDays == null) {
            warnOnce(config, "unreadable scheduleDays " + days + "; kept on");
            return true;
        }
        ZonedDateTime now = Instant.ofEpochMilli(nowMs).atZone(zoneOf(config, deviceZone));
        if (!hasWindow) {
            return activeDays.contains(now.getDayOfWeek());
        }

        LocalTime start = parseTime(from);
        LocalTime end = parseTime(to);
        // A window with only one side set, or with equal ends, cannot be read and is kept on.
        if (start == null || end == null || start.equals(end)) {
            warnOnce(config, "unreadable active window " + from + "-" + to + "; kept on");
            return true;
        }
        // Overnight example, 22:00-07:00 with MON listed: Tuesday 02:00 is active, and 07:00 is
        // already outside.
        LocalTime t = now.toLocalTime();
        if (start.isBefore(end)) {
            // Same-day window; an end of 23:59 also covers the last minute of the day.
            return activeDays.contains(now.getDayOfWeek())
                    && !t.isBefore(start)
                    && (t.isBefore(end) || end.equals(END_OF_DAY));
        }
        // Overnight window (e.g. 22:00-07:00): the evening part belongs to today's
        // weekday, the part after midnight to yesterday's weekday.
        return (!t.isBefore(start) && activeDays.contains(now.getDayOfWeek()))
                || (t.isBefore(end) && activeDays.contains(now.getDayOfWeek().minus(1)));
    }

    private static ZoneId zoneOf(IncidentConfig config, ZoneId deviceZone) {
        String tz = StringUtils.trimToEmpty(config.getScheduleTz());
        if (!tz.isEmpty()) {
            try {
                // Accepts region ids and offset ids such as "+02:00".
                return ZoneId.of(tz);
            } catch (Exception e) {
                warnOnce(config, "unknown scheduleTz '" + tz + "'; the device zone applies");
            }
        }
        return deviceZone != null ? deviceZone : ZoneId.systemDefault();
    }

    private static Set<DayOfWeek> parseDays(List<String> days) {
        Set<DayOfWeek> out = EnumSet.noneOf(DayOfWeek.class);
        for (String raw : days) {
            DayOfWeek day = dayOf(StringUtils.trimToEmpty(raw).toUpperCase(Locale.ROOT));
            if (day == null) {
                return null;
            }
            out.add(day);
        }
        return out;
    }

    private static DayOfWeek dayOf(String token) {
        for (DayOfWeek d : DayOfWeek.values()) {
            // Tokens are compared after upper-casing, so "mon" matches MON but "Monday" does not.
            if (d.name().substring(0, 3).equals(token)) {
                return d;
            }
        }
        return null; // unknown token (e.g. "MONDAY")
    }

    private static LocalTime parseTime(String value) {
        // Strict 24-hour HH:MM: "9:00", "24:00" and seconds are rejected.
        if (!value.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
            return null;
        }
        try {
            return LocalTime.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
