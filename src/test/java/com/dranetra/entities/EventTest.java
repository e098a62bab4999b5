/*
 * Checks the order that the three comparators of Event give within past, future and current shows,
 * and the day on which scanning counts as expired. Dates are whole-day offsets from one time
 * captured for each test instance.
 */
package com.dranetra.entities;

import com.dranetra.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /**
     * 24 * 3600 * 1000L is 86,400,000 ms; the L makes the product long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final long now = System.currentTimeMillis();

    /** Each group is sorted on its own, as EventsListActivity and JoinShowResultActivity sort them. */
    @Test
    public void eachGroupPutsTheShowToOpenFirst() {
        // Past shows put the latest end first (-2 before -9); future shows put the earliest start
        // first (+2 before +6), whatever the end; current shows put the latest start first (0
        // before -3) and, for equal starts, the earlier end (+2 before +4).
        assertEquals(Arrays.asList("ended 2 days ago", "ended 9 days ago"), sorted(new Event.PastComparator(),
                event("ended 9 days ago", -12, -9), event("ended 2 days ago", -20, -2)));
        assertEquals(Arrays.asList("starts in 2 days", "starts in 6 days"), sorted(new Event.FutureComparator(),
                event("starts in 6 days", 6, 7), event("starts in 2 days", 2, 30)));
        assertEquals(Arrays.asList("started today", "started 3 days ago, ends sooner", "started 3 days ago"),
                sorted(new Event.CurrentComparator(), event("started 3 days ago", -3, 4),
                        event("started today", 0, 1), event("started 3 days ago, ends sooner", -3, 2)));
    }

    @Test
    public void scanningIsAllowedUntilTheEndOfTheLastDay() {
        Date today = DateUtils.startOfDay(new Date(now));
        // An end date at the start of today still allows scanning for the whole day; one
        // millisecond earlier, at the end of yesterday, scanning has expired.
        assertFalse(new Event("t", "k", "Show", 1, new Date(now - 3 * DAY), today).isScanningExpired());
        assertTrue(new Event("t", "k", "Show", 1, new Date(now - 3 * DAY), new Date(today.getTime() - 1)).isScanningExpired());
    }

    /**
     * The name doubles as the token; start and end are counted in days from now.
     */
    private Event event(String name, int startDays, int endDays) {
        return new Event(name, "key", name, 1, new Date(now + startDays * DAY), new Date(now + endDays * DAY));
    }

    private static List<String> sorted(Comparator<Event> comparator, Event... events) {
        List<Event> list = new ArrayList<Event>(Arrays.asList(events));
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<String>();
        for (Event event : list) {
            names.add(event.getName());
        }
        return names;
    }
}
