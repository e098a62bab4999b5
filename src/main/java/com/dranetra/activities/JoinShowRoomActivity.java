package com.dranetra.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.Room;
import com.dranetra.entities.RocSettings;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.IOUtils;
import com.dranetra.views.SessionsSelectRoomDialogFragment;

/**
 * Last step of joining a show, also used when a show has no room yet. The user picks the room this
 * device scans for; it is stored in the show's sessions database and the scanning screen opens.
 */
public class JoinShowRoomActivity extends DataBaseActivity {

    private static final String TAG = "JoinShowRoomActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_show_room_activity);

        getSupportActionBar().setTitle(R.string.activity_join_show_room_action_bar_title);

        ((TextView) findViewById(R.id.join_show_room_event_name)).setText(currentEvent.getName());
        Button selectButton = (Button) findViewById(R.id.join_show_room_select_btn);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectRoomDialog();
            }
        });

        if (savedInstanceState == null) {
            showSelectRoomDialog();
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private void showSelectRoomDialog() {
        final SessionsSelectRoomDialogFragment selectRoomDialogFragment = new SessionsSelectRoomDialogFragment();
        Bundle args = new Bundle();
        args.putString(SessionsSelectRoomDialogFragment.DIALOG_FRAGMENT_TITLE_KEY, getString(R.string.layout_join_show_room_dialog_title));
        args.putInt(SessionsSelectRoomDialogFragment.DIALOG_FRAGMENT_EVENT_ID_KEY, currentEvent.getEventId());
        selectRoomDialogFragment.setArguments(args);
        selectRoomDialogFragment.setCancelable(true);
        selectRoomDialogFragment.SetPositiveButtonCallback(new SessionsSelectRoomDialogFragment.PositiveButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Select with no room tapped stores nothing; the button reopens the list.
                Room room = selectRoomDialogFragment.GetSelectedRoom();
                if (room != null) {
                    saveRoom(room);
                }
            }
        });
        selectRoomDialogFragment.show(getSupportFragmentManager(), "SelectRoomAlertDialog");
    }

    /**
     * The static sessionsDb may still belong to another show, so it is reopened for this one. A
     * Settings table with no scan type has never been written, which is when InsertSettings fits.
     */
    private void saveRoom(Room room) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, String.format("Room selected; room: %s", room.getRoomName()));
        sessionsDb = new SessionsDatabase(this, IOUtils.getSessionsDbFile(this, currentEvent.getEventId()));
        RocSettings settings = sessionsDb.GetSettings();
        if (settings == null || settings.getScanType().isEmpty()) {
            sessionsDb.InsertSettings(new RocSettings(room.getRoomId(), room.getRoomName()));
        } else {
            settings.setRoomId(room.getRoomId());
            settings.setRoomName(room.getRoomName());
            sessionsDb.UpdateSettings(settings);
        }

        if (sessionsDb.GetSettings().getTemperatureRecordingMode()) {
            ActivityNavigator.gotoRecordTemperatureActivity(this, dataBaseToken);
        } else {
            ActivityNavigator.gotoSessionsPageActivity(this, dataBaseToken, true);
        }
        finish();
    }
}
