/*
 * Shows a dialog where the user picks one room of an event from a searchable list that is fetched
 * off the main thread. onCreateDialog reads the title and event id from the arguments, builds the
 * alert dialog and calls InitView, which wires the search and list listeners and then starts
 * GetRooms. The worker thread posts state messages to getRoomsHandler, whose callback switches
 * between the progress text, the error text and the room list. The full fetched list is kept in
 * rooms, and roomList holds the visible subset that backs the adapter. An item click marks the
 * clicked room as selected, and callers read it through GetSelectedRoom from their button
 * callbacks.
 */
package com.dranetra.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.activities.BaseActivity;
import com.dranetra.adapters.SessionsSelectRoomListItemAdapter;
import com.dranetra.entities.Room;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionsSelectRoomDialogFragment extends DialogFragment {

    private static final String TAG = "SessionsSelectRoomDialogFragment";
    /**
     * Keys read in onCreateDialog, which dereferences getArguments(), so a Bundle must be set
     * before the dialog is created; a missing event id reads as 0.
     */
    public static final String DIALOG_FRAGMENT_TITLE_KEY = "alert_dialog_fragment_title_key";
    public static final String DIALOG_FRAGMENT_EVENT_ID_KEY = "alert_dialog_fragment_event_id_key";

    /**
     * Message.what codes sent from the GetRooms worker to getRoomsHandlerCallback: pre-execute
     * first, then valid or failed.
     */
    public static final int API_STATE_PRE_EXECUTE = 0;
    public static final int API_STATE_RESPONSE_VALID = 1;
    public static final int API_STATE_RESPONSE_FAILED = 2;

    private String title = "";
    private int eventId;
    /**
     * An empty query matches every room name, because String.contains("") is true.
     */
    private String searchQuery = "";

    private BaseActivity parentActivity;
    private PositiveButtonCallback positiveButtonCallback;
    private NegativeButtonCallback negativeButtonCallback;
    private AlertDialog.Builder builder;
    private View dialogView;
    /**
     * The full server result, sorted in place by PopulateRoomList; it stays null until the first
     * valid response, which the search listener checks for.
     */
    private List<Room> rooms;
    /**
     * Rooms currently shown. The adapter holds this same list object, so it is cleared and
     * refilled in place and is only assigned in InitView.
     */
    private List<Room> roomList;
    private SessionsSelectRoomListItemAdapter selectRoomListItemAdapter;
    /**
     * Null until a list item is clicked.
     */
    private Room selectedRoom;

    /**
     * Created in GetRooms on the calling thread and used by the worker thread to post its results
     * back.
     */
    private Handler getRoomsHandler;

    private static final int API_RETRY_COUNT = 3;

    public SessionsSelectRoomDialogFragment() { }

    @Override
    public void onAttach(Activity activity) {
        // Null unless the host is a BaseActivity; DisplayProgress, DisplayError and the worker's
        // device id lookup all dereference it, so the host must be one.
        parentActivity = BaseActivity.class.isAssignableFrom(activity.getClass()) ?
                (BaseActivity) activity : null;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        parentActivity = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        title = getArguments().getString(DIALOG_FRAGMENT_TITLE_KEY);
        eventId  = getArguments().getInt(DIALOG_FRAGMENT_EVENT_ID_KEY);

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.sessions_select_room_dialog, null);
        builder.setView(dialogView);

        // The callback fields are read at click time, so the setters may be called any time before
        // the button is pressed.
        builder.setPositiveButton(getString(R.string.button_select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveButtonCallback != null) {
                    positiveButtonCallback.onClick(dialog, which);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeButtonCallback != null) {
                    negativeButtonCallback.onClick(dialog, which);
                }
            }
        });

        // Must run after dialogView is inflated, because InitView looks up all its views inside
        // it.
        InitView();
        return builder.create();
    }

    /**
     * Binds the views, installs the listeners, creates roomList and then starts the fetch, so
     * roomList exists before any result can arrive.
     */
    private void InitView() {
        searchView = (SearchView) dialogView.findViewById(R.id.sessions_select_room_search_view);
        progressLayout = (LinearLayout) dialogView.findViewById(R.id.sessions_select_room_progress_layout);
        progressText = (TextView) dialogView.findViewById(R.id.sessions_select_room_progress_text);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.sessions_select_room_progress_bar);
        roomListView = (ListView) dialogView.findViewById(R.id.sessions_select_room_list);

        // Init search view
        searchView.setQueryHint("Room name");
        searchView.setIconified(true);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView perform its default submit action, since
                // filtering already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = "";
                if(!newText.isEmpty()) {
                    searchQuery = newText;
                }

                // Nothing to filter until the room list has been shown
                if(rooms == null || selectRoomListItemAdapter == null) {
                    return true;
                }

                // roomList is refilled rather than replaced because the adapter keeps a reference
                // to it. Example: with rooms "Hall A" (capacity 10), "Hall B" (capacity 0) and
                // "Lab" (capacity 5), the query "Hall" leaves only "Hall A".
                roomList.clear();
                List<Room> filteredRooms = SearchRoom(searchQuery);
                for(int i = 0; i < filteredRooms.size(); i++) {
                    roomList.add(filteredRooms.get(i));
                }
                selectRoomListItemAdapter.notifyDataSetChanged();
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);

        SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false keeps the SearchView's default close behaviour of clearing the
                // query and collapsing.
                return false;
            }
        };
        searchView.setOnCloseListener(closeListener);

        // Init list view
        roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Deselect previously selected room
                for(int i = 0; i < roomList.size(); i++) {
                    if(roomList.get(i).getIsSelected()) {
                        Room room = roomList.get(i);
                        room.setIsSelected(false);
                        // The flag has already changed on the shared Room object, which is also in
                        // rooms; the set stores that same object back.
                        roomList.set(i, room);
                    }
                }

                // Select the room selected by user
                Room room = roomList.get(position);
                room.setIsSelected(true);
                roomList.set(position, room);
                selectedRoom = room;
                selectRoomListItemAdapter.notifyDataSetChanged();
            }
        });

        roomList = new ArrayList<Room>();

        // Fetch rooms available for this event
        GetRooms();
    }

    /**
     * Case-sensitive substring match on room name among rooms with a capacity above zero, as
     * PopulateRoomList shows them, keeping the order of rooms, which PopulateRoomList has sorted.
     */
    private List<Room> SearchRoom(String searchQuery) {
        List<Room> filteredRooms = new ArrayList<Room>();
        for(int i = 0; i < rooms.size(); i++) {
            Room room = rooms.get(i);

            if(room.getMaxCapacity() > 0 && room.getRoomName().contains(searchQuery)) {
                filteredRooms.add(room);
            }
        }

        return filteredRooms;
    }

    private SearchView searchView;
    private LinearLayout progressLayout;
    private TextView progressText;
    private ProgressBar progressBar;
    private ListView roomListView;

    /**
     * runOnUiThread runs the block at once when it is called on the UI thread, as it is from the
     * handler callback.
     */
    private void DisplayProgress(final String message) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                roomListView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setTextColor(getResources().getColor(R.color.ColorBrown));
                progressText.setText(message);
            }
        });
    }

    /**
     * Same layout as the progress state, but with the spinner hidden and red text; it stays until
     * another fetch reports progress.
     */
    private void DisplayError(final String message) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                roomListView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressText.setTextColor(getResources().getColor(R.color.ColorFailedRed));
                progressText.setText(message);
            }
        });
    }

    /**
     * Sorts rooms in place by RoomNameComparator, then copies only rooms with a capacity above
     * zero into roomList. If every room has capacity 0, the list is shown empty with no error
     * text.
     */
    private void PopulateRoomList() {
        progressLayout.setVisibility(View.GONE);
        roomListView.setVisibility(View.VISIBLE);
        Collections.sort(rooms, new Room.RoomNameComparator());

        roomList.clear();
        for(int i = 0; i < rooms.size(); i++ ) {
            if(rooms.get(i).getMaxCapacity() > 0) {
                roomList.add(rooms.get(i));
            }
        }

        // The adapter is created once; later calls only notify it that roomList has changed.
        if(selectRoomListItemAdapter == null) {
            selectRoomListItemAdapter = new SessionsSelectRoomListItemAdapter(getActivity(), roomList);
            roomListView.setAdapter(selectRoomListItemAdapter);
        } else {
            selectRoomListItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the thread that created getRoomsHandler, here the one calling onCreateDialog, so
     * views can be touched directly. A result that comes after the dialog has gone is dropped.
     */
    private Handler.Callback getRoomsHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (!isAdded()) {
                return false;
            }
            switch (message.what) {
                case API_STATE_PRE_EXECUTE:
                    DisplayProgress("Retrieving room list...");
                    break;
                case API_STATE_RESPONSE_VALID:
                    // The worker sends the network result as obj, so it is a List<Room>; an empty
                    // list shows the error instead of the list.
                    rooms = (List<Room>) message.obj;
                    if(rooms.size() > 0) {
                        PopulateRoomList();
                    } else {
                        DisplayError("Room list is empty.");
                    }
                    break;
                case API_STATE_RESPONSE_FAILED:
                    DisplayError("Failed to retrieve room list.");
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // for a plain Handler.
            return false;
        }
    };

    /**
     * Each call starts a new thread. The blocking network call runs there, and every outcome comes
     * back through getRoomsHandler.
     */
    private void GetRooms() {
        getRoomsHandler = new Handler(getRoomsHandlerCallback);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Sent before the blocking call so the progress text is shown while the request is
                // in flight.
                getRoomsHandler.obtainMessage(API_STATE_PRE_EXECUTE).sendToTarget();

                try {
                    LoggerFactory.obtainLogger(TAG).appendLog(getActivity(), String.format("Get room list; eventId: %d", eventId));
                    List<Room> rooms = NetworkClient.getRooms(getActivity(), parentActivity.getUniqueDeviceId(), eventId);
                    getRoomsHandler.obtainMessage(API_STATE_RESPONSE_VALID, rooms).sendToTarget();
                } catch (Exception ex) {
                    if(ex instanceof ServerAccessException) {
                        LoggerFactory.obtainLogger(TAG).appendLog(getActivity(), String.format("Get room list failed; error code: %d", ((ServerAccessException)ex).getErrorCode()));
                    }
                    getRoomsHandler.obtainMessage(API_STATE_RESPONSE_FAILED).sendToTarget();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Returns null if no room has been clicked, so button callbacks must handle that case.
     */
    public Room GetSelectedRoom() {
        return selectedRoom;
    }

    public void SetPositiveButtonCallback(PositiveButtonCallback positiveButtonCallback) {
        this.positiveButtonCallback = positiveButtonCallback;
    }

    public void SetNegativeButtonCallback(NegativeButtonCallback negativeButtonCallback) {
        this.negativeButtonCallback = negativeButtonCallback;
    }

    public interface PositiveButtonCallback {
        void onClick(DialogInterface dialog, int which);
    }

    public interface NegativeButtonCallback {
        void onClick(DialogInterface dialog, int which);
    }
}
