/*
 * Shows one room's occupancy and the attendees currently in it, starting from a ScanInOutResponse
 * passed in the intent extras. onCreate reads that response, then initViews binds the views, fills
 * the room and session panel at once, and starts a background thread that fetches the attendee
 * list. The thread reports back through scanListHandler. Its callback runs on the UI thread,
 * stores the result as leadList and shows it through DisplayScanList. Both the action-bar
 * SearchView and the in-layout EditText filter leadList through SearchLeads, so any search made
 * before the fetch completes filters the initial empty list.
 */
package com.dranetra.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.adapters.SessionsRoomListItemAdapter;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.RocSettings;
import com.dranetra.entities.RoomAttendeesResponse;
import com.dranetra.entities.ScanInOutResponse;
import com.dranetra.entities.Session;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SessionsRoomInfoActivity extends DataBaseActivity
{
    private static final String TAG = "SessionsRoomListActivity";

    /**
     * Total number of fetch attempts, not extra retries: the loop in PopulateScanList runs at most
     * this many times and stops after the first call that returns without throwing.
     */
    private static final int SCAN_IN_OUT_RETRY_COUNT = 3;

    /**
     * Message codes for scanListHandler: PRE_EXECUTE shows the progress text, COMPLETE carries the
     * fetched List<Lead> in obj, and FAILED shows a fixed error message.
     */
    public static final int STATE_PRE_EXECUTE = 0;
    public static final int STATE_COMPLETE = 1;
    public static final int STATE_FAILED = 2;

    /**
     * Extras key under which the caller must put a Serializable ScanInOutResponse; onCreate reads
     * it, and PopulateRoomInfo dereferences it without a null check.
     */
    public static final String INTENT_SCAN_INOUT_RESPONSE = "intent_scan_inout_response";

    /**
     * Created lazily by whichever of PopulateRoomInfo or DisplayScanList needs it first; it
     * supplies the display timezone and is handed to the list adapter.
     */
    private EventSettings eventSettings;

    private LinearLayout scanListLayout;
    private LinearLayout searchLayout;
    private LinearLayout progressLayout;
    private LinearLayout sessionLayout;

    private ScanInOutResponse response;
    private SearchView searchView;
    private ProgressBar progressBar;
    private Button clearSearchButton;
    private EditText searchEditText;
    private TextView progressText;
    private TextView roomName;
    private TextView sessionTitle;
    private TextView sessionTime;
    private TextView noSearchResultsText;
    private TextView maxCapacity;
    private TextView currentCapacity;

    private ListView scanListView;
    private ProgressBar capacityProgressBar;
    private TextView capacityProgressText;

    /**
     * scanList is the adapter's backing list and is emptied and refilled, never replaced, so
     * notifyDataSetChanged picks up changes; leadList holds the full result of the last successful
     * fetch and is what every search filters.
     */
    private List<Lead> scanList = new ArrayList<>();
    private List<Lead> leadList = new ArrayList<>();
    /**
     * Created in PopulateScanList on the UI thread, so messages posted from the worker thread are
     * handled there.
     */
    private Handler scanListHandler;
    private SessionsRoomListItemAdapter scanListAdapter;


    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sessions_room_info);

        Bundle bundle = getIntent().getExtras();
        this.response = (ScanInOutResponse) bundle.getSerializable(INTENT_SCAN_INOUT_RESPONSE);

        initActionBar();
        // Must follow setContentView, because initViews looks up the views and immediately fills
        // them and starts the fetch.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.sessions_room_info_activity, menu);

        // Get the SearchView and Set the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.sessions_room_list_activity_menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Reads the query from the view instead of newText and trims it, so a query of
                // only spaces counts as empty and shows the whole list again.
                String searchString = searchView.getQuery().toString();
                searchString = searchString.trim();
                if (searchString.length() > 0)
                {
                    // Filters on every keystroke, and each call re-sorts and redraws the list.
                    DisplayScanList(SearchLeads(searchString));
                }
                else
                {
                    DisplayScanList(leadList);
                }

                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Collapses the search field and restores the unfiltered list, so a closed search
                // never leaves a filtered view behind.
                searchView.onActionViewCollapsed();

                DisplayScanList(leadList);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home)
        {
            doBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initActionBar()
    {
        getSupportActionBar().setTitle(R.string.activity_sessions_room_info_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews()
    {
        scanListLayout = this.findViewById(R.id.sessions_room_list_layout);
        searchLayout = this.findViewById(R.id.sessions_room_list_search_layout);
        searchEditText = this.findViewById(R.id.sessions_room_list_search_edittext);
        clearSearchButton = this.findViewById(R.id.sessions_room_list_search_clear_btn);
        progressLayout = this.findViewById(R.id.sessions_room_list_progress_layout);
        progressBar = this.findViewById(R.id.sessions_room_list_progress_bar);
        progressText = this.findViewById(R.id.sessions_room_list_progress_text);
        roomName = this.findViewById(R.id.sessions_room_list_room_name);
        sessionLayout = this.findViewById(R.id.sessions_room_list_session_layout);
        sessionTitle = this.findViewById(R.id.sessions_room_list_session_title);
        sessionTime = this.findViewById(R.id.sessions_room_list_session_time);
        capacityProgressBar = this.findViewById(R.id.sessions_room_list_capacity_progress_bar);
        capacityProgressText = this.findViewById(R.id.sessions_room_list_capacity_progress_text);
        maxCapacity = this.findViewById(R.id.sessions_room_list_maximum_capacity);
        currentCapacity = this.findViewById(R.id.sessions_room_list_current_capacity);
        scanListView = this.findViewById(R.id.sessions_room_list_scan_list);
        noSearchResultsText = this.findViewById(R.id.sessions_room_list_no_results_text);

        // The in-layout search row starts hidden; the progress row uses INVISIBLE so it keeps its
        // space and the layout does not jump when it appears.
        searchLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.INVISIBLE);
        noSearchResultsText.setVisibility(View.GONE);

        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The click position indexes scanList, which backs the adapter, so it stays
                // correct while a filter is active; the attendee screen is opened by the
                // de-duplicated scan code.
                Lead lead = scanListAdapter.getItem(i);
                ActivityNavigator.gotoSessionsAttendeeInfoActivity(SessionsRoomInfoActivity.this,
                        dataBaseToken, lead.getScanCodeDeDuped());
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Same rule as the SearchView: trimmed text filters leadList, and empty text
                // restores it.
                String text = searchEditText.getText().toString().trim();
                if (text.length() > 0)
                {
                    DisplayScanList(SearchLeads(searchEditText.getText().toString().trim()));
                }
                else
                {
                    DisplayScanList(leadList);
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The editor action only hides the keyboard and consumes the event; filtering has
                // already happened in afterTextChanged.
                InputMethodManager inputMethodManager =
                        (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                return true;
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires afterTextChanged, which already shows leadList; the
                // explicit call below shows the same list again.
                searchEditText.setText("");
                DisplayScanList(leadList);
            }
        });

        // Room info comes only from the intent data and is drawn synchronously; the scan list
        // arrives later from the worker thread.
        PopulateRoomInfo();
        PopulateScanList();
    }

    private void doBack()
    {
        // Hide the soft keyboard
        InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the layout's window token because the focused view may be either search field.
        inputMethodManager.hideSoftInputFromWindow(scanListLayout.getWindowToken(), 0);

        finish();
    }

    private void DisplayProgress(final String message)
    {
        // Posting through runOnUiThread makes this callable from any thread; on the UI thread, as
        // when called from SearchLeads, it runs at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressLayout.setVisibility(View.VISIBLE);
                progressText.setTextColor(getResources().getColor(R.color.ColorBrown));
                progressText.setText(message);
            }
        });
    }

    private void DisplayScanList(List<Lead> leads)
    {
        // Hides any progress row shown by DisplayProgress, including the "Searching..." text set
        // just before by SearchLeads.
        progressLayout.setVisibility(View.INVISIBLE);
        // Sorts the argument in place, so passing leadList reorders leadList itself, while search
        // results are fresh lists and only they are reordered.
        Collections.sort(leads, new Lead.ScanTimeComparator());

        // The entries are copied into the existing scanList so the adapter, which holds that
        // reference, sees the new contents.
        scanList.clear();
        for(int x = 0; x < leads.size(); x++)
        {
            scanList.add(leads.get(x));
        }

        if (eventSettings == null)
        {
            eventSettings = new EventSettings(dataBaseManager);
        }

        // The first call creates the adapter over scanList and attaches it; later calls only
        // notify it.
        if (scanListAdapter == null)
        {
            scanListAdapter = new SessionsRoomListItemAdapter(this, scanList, eventSettings);
            scanListView.setAdapter(scanListAdapter);
        }
        else
        {
            scanListAdapter.notifyDataSetChanged();
        }

        // An empty result, whether from an empty room or a search with no match, shows the
        // no-results text.
        if (scanList.size() > 0)
        {
            noSearchResultsText.setVisibility(View.GONE);
        }
        else
        {
            noSearchResultsText.setVisibility(View.VISIBLE);
        }

        // The text is reset each time because DisplayError writes its message into the same view.
        noSearchResultsText.setText(R.string.layout_sessions_scan_list_no_search_results_text);
    }

    private void DisplayError(String error)
    {
        // Empties the shown list and reuses the no-results view for the message; leadList is left
        // untouched.
        progressLayout.setVisibility(View.INVISIBLE);
        scanList.clear();

        if (scanListAdapter != null)
        {
            scanListAdapter.notifyDataSetChanged();
        }

        noSearchResultsText.setVisibility(View.VISIBLE);
        noSearchResultsText.setText(error);
    }

    private void PopulateRoomInfo()
    {
        roomName.setText(response.getRoom().getRoomName());

        // When the response has no valid session, demo mode shows a fixed placeholder session;
        // otherwise the session panel is hidden.
        if (!this.response.getSessionValid())
        {
            EventSettings tempSessionSettings = new EventSettings(dataBaseManager);
            // if do not show session details and we are in demo mode, create dummy session
            RocSettings settings = sessionsDb.GetSettings();
            // Demo mode is read from the stored settings in sessionsDb, not from the intent
            // response.
            if (settings.getDemoMode())
            {
                Session session = new Session(
                        "Leveraging Microservice Architecture and Serverless Technologies to Build Modern Applications",
                        "2020-07-07 13:00:00", "2020-07-07 14:00:00");

                sessionLayout.setVisibility(View.VISIBLE);
                sessionTitle.setText(session.getSessionTitle());
                // Produces "start - end": the start shows month, day and time, the end only the
                // time, both in the event timezone.
                sessionTime.setText(String.format("%s - %s",
                        session.parseSessionStartTime("MMM dd h:mm a",
                                TimeZone.getTimeZone(tempSessionSettings.getTimezone())),
                        session.parseSessionEndTime("h:mm a",
                                TimeZone.getTimeZone(tempSessionSettings.getTimezone()))));
            }
            else
            {
                sessionLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // The valid-session branch shares the lazily created eventSettings, while the demo
            // branch above uses a throwaway instance.
            if (eventSettings == null)
            {
                eventSettings = new EventSettings(dataBaseManager);
            }

            sessionLayout.setVisibility(View.VISIBLE);
            sessionTitle.setText(this.response.getSession().getSessionTitle());
            sessionTime.setText(String.format("%s - %s",
                    this.response.getSession().parseSessionStartTime("MMM dd h:mm a",
                            TimeZone.getTimeZone(eventSettings.getTimezone())),
                    this.response.getSession().parseSessionEndTime("h:mm a",
                            TimeZone.getTimeZone(eventSettings.getTimezone()))));
        }

        // The percentage is taken from the room as given, not computed here from current and
        // maximum capacity, and the bar's range is 0 to 100.
        int percentage = this.response.getRoom().getPercentageCapacity();
        maxCapacity.setText(String.format("Room Capacity: %d", this.response.getRoom().getMaxCapacity()));
        currentCapacity.setText(String.format("Current Occupancy: %d", this.response.getRoom().getCurrentCapacity()));
        capacityProgressText.setText(String.format("%d%%", percentage));
        capacityProgressBar.setProgress(percentage);
        capacityProgressBar.setMax(100);

        // Progress tinting needs API 21 or later; on older devices the bar keeps its default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Bands: under 70 green, 70–79 yellow, 80–89 orange, 90 and above red; for example, 85
            // falls through the first two tests and is tinted orange.
            if (percentage < 70)
            {
                capacityProgressBar.setProgressTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.ColorGreen)));
            }
            else if (percentage < 80)
            {
                capacityProgressBar.setProgressTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.ColorYellow)));
            }
            else if (percentage < 90)
            {
                capacityProgressBar.setProgressTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.ColorOrange)));
            }
            else
            {
                capacityProgressBar.setProgressTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.ColorRed)));
            }
        }

    }

    private void PopulateScanList()
    {
        // Set up the handler
        scanListHandler = new Handler(getScanListHandlerCallback);

        // Runnable that's executed on separate thread to get the list of attendees.
        Runnable scanListRunnable = new Runnable()
        {
            public void run()
            {
                // Pre execute
                scanListHandler.obtainMessage(STATE_PRE_EXECUTE).sendToTarget();

                boolean success = false;
                boolean retry = true;
                // This local response is the attendee reply and shadows the ScanInOutResponse
                // field.
                RoomAttendeesResponse response = null;
                // Filled here and handed to the UI thread, which alone reads and sorts leadList.
                List<Lead> leads = new ArrayList<>();

                // Get room settings
                RocSettings settings = sessionsDb.GetSettings();
                int currentRoomId = settings.getRoomId();
                String currentRoomName = settings.getRoomName();
                // The loop ends once retry is false, which happens after any call that returns
                // without throwing, or after SCAN_IN_OUT_RETRY_COUNT attempts.
                for (int i = 0; i < SCAN_IN_OUT_RETRY_COUNT && retry; i++)
                {
                    try
                    {
                        LoggerFactory.obtainLogger(TAG).appendLog(SessionsRoomInfoActivity.this,
                                String.format("Get attendees in room; room: %s", currentRoomName));
                        response = NetworkClient.getAttendeesInRoom(SessionsRoomInfoActivity.this,
                                getUniqueDeviceId(), currentEvent.getEventId(), currentRoomId);

                        // A reply with a non-zero error code adds no leads but still counts as
                        // success; the code is checked again after the loop.
                        if (response.getErrorCode() == 0)
                        {
                            // Cleared on each error-free reply, so a retry does not add to the
                            // leads of an attempt that failed part way.
                            leads.clear();

                            for (int j = 0; j < response.getRoomAttendees().size(); j++)
                            {
                                String badgeId = response.getRoomAttendees().get(j).getBadgeId();
                                Date timeStamp = response.getRoomAttendees().get(j).getScanTime();

                                // Each badge is resolved from the attendee table first, then the
                                // lead table, and only then built as a minimal lead.
                                Lead lead = dataBaseManager.getAttendeeById(badgeId);
                                if (lead != null)
                                {
                                    lead.setScanTimeStamp(timeStamp.getTime());
                                    leads.add(lead);
                                }
                                else
                                {
                                    // get lead from lead table
                                    lead = dataBaseManager.getLeadById(badgeId);
                                    if (lead == null)
                                    {
                                        // The placeholder lead puts the badge ID under every
                                        // extended field flagged as a badge-ID field; two such
                                        // fields give two map entries with the same value.
                                        Map<String, String> badgeIdDataMap = new HashMap<>();
                                        List<Field> fields = dataBaseManager.getExtendedViewFields();
                                        for (int k = 0; k < fields.size(); k++)
                                        {
                                            Field field = fields.get(k);
                                            if (field.isBadgeIdField())
                                            {
                                                badgeIdDataMap.put(field.getColumnName(), badgeId);
                                            }
                                        }

                                        lead = new Lead(badgeId, badgeIdDataMap,
                                                dataBaseManager.getBaseViewFields(),
                                                fields);
                                    }

                                    // The scan time is stored in milliseconds and is the key used
                                    // by Lead.ScanTimeComparator when the list is shown.
                                    lead.setScanTimeStamp(timeStamp.getTime());
                                    leads.add(lead);
                                }
                            }
                        }
                        // Reached only if the call and lead building did not throw, so one reply
                        // ends the loop whatever its error code.
                        retry = false;
                        success = true;
                    }
                    catch (Exception e)
                    {
                        // Any exception leads to another attempt, but only a ServerAccessException
                        // is logged, with its error code.
                        if (e instanceof ServerAccessException)
                        {
                            LoggerFactory.obtainLogger(TAG).appendLog(SessionsRoomInfoActivity.this,
                                    String.format("Get attendees in room failed; error code: %d", ((ServerAccessException) e).getErrorCode()));
                        }
                    }

                    // Waits one second before the next attempt; this also happens after the last
                    // failed attempt, just before the loop ends.
                    if (retry)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException interruptedException)
                        {
                        }
                    }
                }

                // If success is false, every attempt threw; if it is true, response holds the last
                // reply and its error code decides between the two messages.
                if (success)
                {
                    if (response.getErrorCode() == 0)
                    {
                        // The callback makes this list leadList, and DisplayScanList then sorts it
                        // in place.
                        scanListHandler.obtainMessage(STATE_COMPLETE, leads).sendToTarget();
                    }
                    else
                    {
                        // The server's error text travels in obj, but the callback shows its own
                        // fixed message and does not read it.
                        scanListHandler.obtainMessage(STATE_FAILED, response.getErrorText()).sendToTarget();
                    }
                }
                else
                {
                    scanListHandler.obtainMessage(STATE_FAILED).sendToTarget();
                }
            }
        };

        new Thread(scanListRunnable).start();
    }

    /**
     * Runs on the UI thread; returning false lets the Handler also call its own handleMessage,
     * which a plain Handler leaves empty.
     */
    private Handler.Callback getScanListHandlerCallback = new Handler.Callback()
    {
        public boolean handleMessage(Message message)
        {
            switch (message.what)
            {
                case STATE_PRE_EXECUTE:
                    DisplayProgress("Retrieving Scans...");
                    break;
                case STATE_COMPLETE:
                    // Replaces leadList with the worker's list so later searches filter the fresh
                    // data, and DisplayScanList then sorts it in place.
                    leadList = (List<Lead>) message.obj;
                    DisplayScanList(leadList);
                    break;
                case STATE_FAILED:
                    DisplayError("Failed to retrieve list of attendees.");
                    break;
            }

            return false;
        }
    };

    /**
     * Walks leadList in order and keeps each lead whose isContainPattern matches; the result is a
     * new list, so leadList itself is not filtered.
     */
    public List<Lead> SearchLeads(String searchString)
    {
        // This local list shadows the scanList field and is only returned, never bound to the
        // adapter.
        List<Lead> scanList = new ArrayList<>();

        // The progress text appears only until the caller passes the result to DisplayScanList,
        // which hides it again.
        DisplayProgress("Searching...");

        for(int x = 0; x < leadList.size(); x++)
        {
            Lead lead = leadList.get(x);
            if (lead.isContainPattern(searchString))
            {
                scanList.add(lead);
            }
        }

        return scanList;
    }
}
