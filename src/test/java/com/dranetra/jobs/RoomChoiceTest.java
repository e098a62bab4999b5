/*
 * Checks room choice for a sessions door. After joining, the room is stored as ROOM_NAME and
 * ROOM_ID rows in the show's sessions database. With temperature recording turned on, the reopened
 * join-room screen loads rooms from the server and filters them by search. Picking a room stores
 * it and opens RecordTemperatureActivity.
 */
package com.dranetra.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.SearchView;
import android.widget.ListView;

import com.dranetra.ActivityNavigator;
import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.RecordTemperatureActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.RocSettings;
import com.dranetra.utils.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomChoiceTest {
    @Rule
    public TestServer server = new TestServer();

    /**
     * A7: the room goes into the show's sessions DB; the temperature setting picks the next screen.
     * A list cancelled before the server has answered can be opened again.
     */
    @Test
    public void chosenRoomIsStoredAndOpensTheScreenTheSettingPicks() throws Exception {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        // 1001 here selects the sessions database file that this show's settings are read from and
        // written to.
        File sessions = IOUtils.getSessionsDbFile(page, 1001);
        assertEquals("Hall A", setting(sessions, "ROOM_NAME"));
        assertEquals("1", setting(sessions, "ROOM_ID"));

        // Temperature recording is turned on in that database before the screen is reopened, which
        // is why the choice below is expected to lead to RecordTemperatureActivity.
        SessionsDatabase db = new SessionsDatabase(page, sessions);
        RocSettings settings = db.GetSettings();
        settings.setTemperatureRecordingMode(true);
        db.UpdateSettings(settings);
        ActivityNavigator.gotoJoinRoomActivity(page, App.token(page));
        Activity room = App.next(page);
        AlertDialog rooms = App.dialog();
        ListView list = rooms.findViewById(R.id.sessions_select_room_list);
        // The wait polls until the server's rooms have filled the list.
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("Storage has no capacity and is not offered", 2, list.getAdapter().getCount());
        ((SearchView) rooms.findViewById(R.id.sessions_select_room_search_view)).setQuery("o", false);
        assertEquals("nor found by a search", 1, list.getAdapter().getCount());
        App.press(rooms, DialogInterface.BUTTON_POSITIVE);
        assertNull("Select with no room tapped stores nothing", shadowOf(room).getNextStartedActivity());
        // With the server stopped, a plain socket listens on its port and never answers, so the
        // room request stays pending while the dialog is cancelled; try-with-resources closes it
        // before the server starts again.
        server.stop();
        try (ServerSocket silent = new ServerSocket(Uri.parse(room.getString(R.string.server_base_url)).getPort())) {
            App.click(room, R.id.join_show_room_select_btn);
            App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
        }
        server.start();

        App.click(room, R.id.join_show_room_select_btn);
        AlertDialog again = App.dialog();
        ListView list2 = again.findViewById(R.id.sessions_select_room_list);
        App.waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getCount() > 0);
        // Row 1 is Workshop Room, which must then be stored with ROOM_ID 2.
        shadowOf(list2).performItemClick(1);
        App.press(again, DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.next(room) instanceof RecordTemperatureActivity);
        assertEquals("Workshop Room", setting(sessions, "ROOM_NAME"));
        assertEquals("2", setting(sessions, "ROOM_ID"));
    }

    /** The value of the one row the setting has. */
    private static String setting(File sessions, String name) {
        List<String> values = App.query(sessions, "SELECT Value FROM Settings WHERE Name = ?", name);
        // More than one row for a name would make the value ambiguous, so exactly one is required.
        assertEquals(name + " rows", 1, values.size());
        return values.get(0);
    }
}
