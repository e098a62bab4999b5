/*
 * Checks the local store of joined shows kept by AdditionalDataBaseHelper. A saved show reads back
 * whole, a list refresh merges with the local fields kept for each token, and deleting the store's
 * file forgets every show. Each test builds its own helper on the Robolectric application. The
 * event helper fixes the key, event id and dates, so only token, name and nickname vary.
 */
package com.dranetra.db;

import com.dranetra.entities.Account;
import com.dranetra.entities.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdditionalDataBaseHelperTest {
    /**
     * Built anew for each test instance, on the application context the app itself uses.
     */
    private final AdditionalDataBaseHelper helper = new AdditionalDataBaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void joinedShowReadsBackAsSaved() {
        Event joined = event("tokenA", "Spring Tech Expo", null);
        joined.setReloadImage(true);
        helper.saveEvent(joined);

        // Every field set by event() comes back, with the key as "key" plus the token and the
        // dates as their millisecond values.
        Event stored = helper.getEvent("tokenA");
        assertEquals(Arrays.asList("tokenA", "keytokenA", "Spring Tech Expo", 1001, 1700000000000L, 1700300000000L, true),
                Arrays.asList(stored.getToken(), stored.getKey(), stored.getName(), stored.getEventId(),
                        stored.getStartDate().getTime(), stored.getEndDate().getTime(), stored.isReloadImage()));
        // A show saved without a nickname gives null, and an unknown token gives no show at all.
        assertNull("no profile yet", helper.getDeviceNickname("tokenA"));
        assertNull(helper.getEvent("unknown"));
    }

    /** GetRemoteEventListTask replaces the list with the server's after each refresh. */
    @Test
    public void refreshedListKeepsLocalStateAndDropsUnlistedShows() {
        helper.saveEvent(event("tokenA", "Spring Tech Expo", null));
        helper.saveEvent(event("tokenB", "Winter Build Show", null));
        // Local-only fields for tokenA (database version 5, sync time, nickname, image URL and one
        // account) and one account for tokenB are set before the refresh.
        helper.updateEventInfo("tokenA", 5);
        helper.updateSyncedTime("tokenA", 1234L);
        helper.saveDeviceNickname("Booth 12", "tokenA");
        helper.saveEventImageURL("https://www.example.com/logo", "tokenA");
        helper.saveAccount(new Account("Sales", "sales@example.com"), "tokenA");
        helper.saveAccount(new Account("Builder", "builder@example.com"), "tokenB");
        // Read before the refresh so it can be compared with the value read after it.
        long downloaded = helper.getEventDownloadTime("tokenA").getTime();

        // The refresh lists tokenA under a new name and adds tokenC, and it omits tokenB.
        helper.saveEventList(Arrays.asList(event("tokenA", "Spring Tech Expo 2", null),
                event("tokenC", "Autumn Medical Forum", "Unknown Mobile User")));

        // tokenA takes the new name but keeps every local field; tokenC arrives with the nickname
        // the list carried; tokenB is gone along with its accounts.
        assertEquals(Arrays.asList("Spring Tech Expo 2", "Autumn Medical Forum"), names(helper.getEventList()));
        assertEquals(Arrays.asList(5, downloaded, 1234L, "Booth 12", "https://www.example.com/logo", 1),
                Arrays.asList(helper.getEventDBVersion("tokenA"), helper.getEventDownloadTime("tokenA").getTime(),
                        helper.getSyncedTime("tokenA"), helper.getDeviceNickname("tokenA"),
                        helper.getEventImageURL("tokenA"), helper.getAccountList("tokenA").size()));
        assertTrue(downloaded > 0);
        assertEquals("Unknown Mobile User", helper.getDeviceNickname("tokenC"));
        assertNull(helper.getEvent("tokenB"));
        assertTrue(helper.getAccountList("tokenB").isEmpty());
    }

    /** UnlinkDeviceTask deletes this file to unlink the device from all shows. */
    @Test
    public void deletingTheFileAtDbPathForgetsAllShows() {
        helper.saveEvent(event("tokenA", "Spring Tech Expo", "Booth 12"));
        helper.saveEvent(event("tokenB", "Winter Build Show", "Booth 12"));

        // The helper stays open while its file is removed, and later reads and writes still work,
        // listing only the show saved after the deletion.
        assertTrue(new File(helper.getDbPath()).delete());

        assertTrue(helper.getEventList().isEmpty());
        helper.saveEvent(event("tokenC", "Autumn Medical Forum", null));
        assertEquals(Arrays.asList("Autumn Medical Forum"), names(helper.getEventList()));
    }

    /**
     * Same key prefix, event id 1001 and dates for every show.
     */
    private static Event event(String token, String name, String nickname) {
        Event event = new Event(token, "key" + token, name, 1001, new Date(1700000000000L), new Date(1700300000000L));
        event.setDeviceNickname(nickname);
        return event;
    }

    private static List<String> names(List<Event> events) {
        List<String> names = new ArrayList<String>();
        for (Event event : events) {
            names.add(event.getName());
        }
        return names;
    }
}
