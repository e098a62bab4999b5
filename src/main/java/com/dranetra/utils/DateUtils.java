package com.dranetra.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date formatting in Locale.US. It must not log through Logger, since the logger uses it.
 */
public class DateUtils {

    private static final Map<String, TimeZone> zonesByName = new HashMap<String, TimeZone>();

    public static String format(long millis, String pattern) {
        return format(new Date(millis), pattern);
    }

    public static String format(long millis, String pattern, String timeZone) {
        return format(new Date(millis), pattern, timeZone);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * timeZone is an id such as "America/Montreal" or a US-English display name such as "Eastern
     * Standard Time"; null or an unknown name gives the device zone.
     */
    public static String format(Date date, String pattern, String timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(findTimeZone(timeZone));
        return dateFormat.format(date);
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Display names are shared by several ids; the device zone wins when its name matches,
     * otherwise the first id with that name that keeps daylight time as most of them do, so
     * "Eastern Standard Time" gets New York's summer time, not Panama's standard time.
     */
    private static synchronized TimeZone findTimeZone(String timeZone) {
        TimeZone deviceZone = TimeZone.getDefault();
        if (timeZone == null) {
            return deviceZone;
        }
        TimeZone zone = zonesByName.get(timeZone);
        if (zone != null) {
            return zone;
        }
        if (Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone)) {
            zone = TimeZone.getTimeZone(timeZone);
        } else if (deviceZone.getDisplayName(Locale.US).equals(timeZone)) {
            zone = deviceZone;
        } else {
            TimeZone[] firstByDst = new TimeZone[2];
            int dstVotes = 0;
            for (String id : TimeZone.getAvailableIDs()) {
                TimeZone candidate = TimeZone.getTimeZone(id);
                if (candidate.getDisplayName(Locale.US).equals(timeZone)) {
                    int dst = candidate.useDaylightTime() ? 1 : 0;
                    if (firstByDst[dst] == null) {
                        firstByDst[dst] = candidate;
                    }
                    dstVotes += dst == 1 ? 1 : -1;
                }
            }
            zone = firstByDst[dstVotes > 0 ? 1 : 0];
        }
        if (zone == null) {
            return deviceZone;
        }
        zonesByName.put(timeZone, zone);
        return zone;
    }
}
