/*
 * Checks DateUtils day bounds and formatting against the JVM default zone, which each test sets
 * and the @After method restores.
 */
package com.dranetra.utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    /**
     * Captured when the test instance is built, before any test changes the JVM-wide default.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreDeviceZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** 2024-03-10 is 23 hours long in Montreal; 23:30 local is already the 11th in UTC. */
    @Test
    public void dayBoundsAreTheDeviceDayAcrossADaylightChange() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Montreal"));
        Date lateEvening = Date.from(Instant.parse("2024-03-11T03:30:00Z"));
        // The local day starts at 05:00Z under UTC-5 and ends at 03:59:59.999Z under UTC-4, 23
        // hours later, and 03:30Z falls inside it.
        assertEquals(Instant.parse("2024-03-10T05:00:00Z"), DateUtils.startOfDay(lateEvening).toInstant());
        assertEquals(Instant.parse("2024-03-11T03:59:59.999Z"), DateUtils.endOfDay(lateEvening).toInstant());
    }

    /** Lead files pass the show's zone id; Session and Room pass its US-English display name. */
    @Test
    public void formatUsesTheShowZoneGivenByIdOrDisplayName() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        long summerScan = Instant.parse("2024-07-01T14:05:09Z").toEpochMilli();
        String pattern = "MM/dd/yyyy hh:mm:ss a";
        // 14:05:09Z is 10:05:09 AM at Montreal's summer offset of UTC-4.
        assertEquals("07/01/2024 10:05:09 AM", DateUtils.format(summerScan, pattern, "America/Montreal"));
        String displayName = TimeZone.getTimeZone("America/Montreal").getDisplayName(Locale.US);
        assertEquals("07/01/2024 10:05:09 AM", DateUtils.format(new Date(summerScan), pattern, displayName));
        // Without a zone argument the default applies, Tokyo at UTC+9, so 14:05:09Z becomes
        // 11:05:09 PM.
        assertEquals("07/01/2024 11:05:09 PM", DateUtils.format(summerScan, pattern));
    }
}
