/*
 * Shows the leads recorded for the current room and lets the user filter them by text. onCreate
 * sets up the layout and action bar, wires the views, then starts a background thread that reads
 * the room name from the session settings and loads that room's leads. The thread posts messages
 * to a Handler created on the UI thread, which first shows a progress line and then renders the
 * list. Both search inputs (the action-bar SearchView and the in-layout EditText) filter the
 * in-memory leadList and render the result through DisplayScanList, which refills the one list the
 * adapter holds.
 */
package com.dranetra.activities;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.adapters.SessionsScanListItemAdapter;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Lead;
import com.dranetra.entities.RocSettings;
import com.dranetra.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class SessionsScanListActivity extends DataBaseActivity {
    private final static String TAG = "SessionsScanListActivity";

    //Message types for the handler
    public static final int STATE_PRE_EXECUTE = 0;
    public static final int STATE_COMPLETE = 1;
    public static final int STATE_FAILED = 2;

    /**
     * Set on the loading thread from the stored settings and used to pick which leads to load.
     */
    private String currentRoomName;

    private SearchView searchView;

    private EditText searchEditText;
    private LinearLayout scanListLayout;
    private LinearLayout searchLayout;
    private ListView scanListView;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView noSearchResultsText;
    private Button clearSearchButton;

    /**
     * The list object handed to the adapter; it is cleared and refilled in place so that
     * notifyDataSetChanged shows the new contents.
     */
    private List<Lead> scanList = new ArrayList<>();

    private SessionsScanListItemAdapter scanListAdapter;

    /**
     * Full, unfiltered result of the last load; it stays empty until the loading thread replaces
     * it, so a search typed before then finds nothing.
     */
    private List<Lead> leadList = new ArrayList<>();

    /**
     * Bound to the looper of the thread that runs PopulateScanList, which is the UI thread when
     * reached from onCreate.
     */
    private Handler scanListHandler;

    private EventSettings eventSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        // initViews must run after setContentView because it looks views up by id; it also starts
        // the load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sessions_scan_list);
        initActionBar();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sessions_scan_list_activity, menu);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // The search item's action view must be a support SearchView or this cast fails.
        searchView = (SearchView) menu.findItem(R.id.sessions_scan_list_activity_menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is read from the view and trimmed: " ab " filters on "ab", while "   "
                // trims to length 0 and shows the full list.
                String serchStr = searchView.getQuery().toString().trim();
                if(serchStr.length() > 0) {
                    DisplayScanList(SearchLeads(serchStr));
                } else {
                    DisplayScanList(leadList);
                }
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Collapsing the view and restoring the full list undoes any filter applied while
                // it was open.
                searchView.onActionViewCollapsed();
                DisplayScanList(leadList);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The Up arrow hides the keyboard and finishes the activity; other items go to the
            // superclass.
            case android.R.id.home:
                doBack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_sessions_scan_list_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        scanListLayout = (LinearLayout)findViewById(R.id.sessions_scan_list_layout);
        searchLayout = (LinearLayout)findViewById(R.id.sessions_scan_list_search_layout);
        searchEditText = (EditText)findViewById(R.id.sessions_scan_list_search_edittext);
        clearSearchButton = (Button)findViewById(R.id.sessions_scan_list_search_clear_btn);
        progressLayout = (LinearLayout)findViewById(R.id.sessions_scan_list_progress_layout);
        progressBar = (ProgressBar)findViewById(R.id.sessions_scan_list_progress_bar);
        progressText = (TextView)findViewById(R.id.sessions_scan_list_progress_text);
        scanListView = (ListView)findViewById(R.id.sessions_scan_list_scan_list);
        noSearchResultsText = (TextView)findViewById(R.id.sessions_scan_list_no_results_text);

        searchLayout.setVisibility(View.GONE);
        // INVISIBLE keeps the progress area's space in the layout, unlike GONE, so showing it
        // later doesn't shift the list.
        progressLayout.setVisibility(View.INVISIBLE);
        noSearchResultsText.setVisibility(View.GONE);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the action-bar search: a trimmed non-empty text filters, an empty
                // one restores all leads.
                if(searchEditText.getText().toString().trim().length() > 0) {
                    DisplayScanList(SearchLeads(searchEditText.getText().toString().trim()));
                } else {
                    DisplayScanList(leadList);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires afterTextChanged, which shows the full list as
                // well.
                searchEditText.setText("");
                DisplayScanList(leadList);
            }
        });

        PopulateScanList();
    }

    private void doBack() {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the list layout's window token to close the keyboard before the activity goes away.
        inputManager.hideSoftInputFromWindow(scanListLayout.getWindowToken(), 0);
        finish();
    }

    private void DisplayProgress(final String text) {
        // Posting through runOnUiThread lets this be called from any thread; on the UI thread the
        // runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
                progressText.setTextColor(getResources().getColor(R.color.ColorBrown));
                progressText.setText(text);
            }
        });
    }

    /**
     * Touches views, so it must run on the UI thread; it hides the progress line, copies the given
     * leads into scanList, and shows the no-results text when the copy is empty.
     */
    private void DisplayScanList(List<Lead> leads) {
        progressLayout.setVisibility(View.INVISIBLE);
        scanList.clear();
        for(int i = 0; i < leads.size(); i++) {
            scanList.add(leads.get(i));
        }
        // Built once, on the first display, from the database manager, and passed to the adapter.
        if(eventSettings == null) {
            eventSettings = new EventSettings(dataBaseManager);
        }
        // The adapter is created on the first call only; later calls reuse it and just signal the
        // changed data.
        if(scanListAdapter == null) {
            scanListAdapter = new SessionsScanListItemAdapter(this, scanList, eventSettings);
            scanListView.setAdapter(scanListAdapter);
        } else {
            scanListAdapter.notifyDataSetChanged();
        }
        if(scanList.size() > 0) {
            noSearchResultsText.setVisibility(View.GONE);
        } else {
            noSearchResultsText.setVisibility(View.VISIBLE);
        }
    }

    private void PopulateScanList() {
        scanListHandler = new Handler(getScanListHandlerCallback);

        Runnable sessionsScanListRunnable = new Runnable() {
            @Override
            public void run() {
                // Sent before the database reads so the progress text appears while they run.
                scanListHandler.obtainMessage(STATE_PRE_EXECUTE).sendToTarget();
                RocSettings rocSettings = sessionsDb.GetSettings();
                currentRoomName = rocSettings.getRoomName();
                leadList = dataBaseManager.getAllLeadsByRoom(currentRoomName);
                // The loaded list travels as msg.obj; the same list is also kept in leadList for
                // later searches.
                scanListHandler.obtainMessage(STATE_COMPLETE, leadList).sendToTarget();
            }
        };

        Thread sessionsScanListThread = new Thread(sessionsScanListRunnable);
        sessionsScanListThread.start();
    }

    /**
     * Runs on the handler's thread; returning false lets the Handler's own handleMessage also see
     * each message.
     */
    private Handler.Callback getScanListHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case STATE_PRE_EXECUTE:
                    DisplayProgress("Retrieving Scans...");
                    break;
                case STATE_COMPLETE:
                    // msg.obj for STATE_COMPLETE is set only by the loading thread, which always
                    // puts a lead list there.
                    List<Lead> leads = (List<Lead>)msg.obj;
                    DisplayScanList(leads);
                    break;
            }
            return false;
        }
    };

    /**
     * Scans leadList in order and keeps each lead whose isContainPattern accepts the pattern, so
     * results keep load order. When called on the UI thread the "Searching..." text is set at
     * once, and the following DisplayScanList hides it again.
     */
    public List<Lead> SearchLeads(String pattern) {
        List<Lead> searchedLeads = new ArrayList<>();
        Lead lead;
        DisplayProgress("Searching...");
        for(int i = 0; i < leadList.size(); i++) {
            lead = leadList.get(i);
            if(lead.isContainPattern(pattern)) { searchedLeads.add(lead); }
        }
        return searchedLeads;
    }

    private SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };
}
