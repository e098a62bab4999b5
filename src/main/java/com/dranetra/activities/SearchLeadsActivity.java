/*
 * Lets the user browse and search stored leads. On creation it loads every lead with
 * GetAllLeadsTask. A search (button or keyboard action) runs SearchLeadsTask with a result limit,
 * and emptying the field reloads the full set. Both task callbacks pass their results to
 * updateView, which refills the one list shared with the adapter and switches between the list and
 * the no-results text. Tapping a row opens that lead's page by scan code, while back and home hide
 * the keyboard and finish.
 */
package com.dranetra.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.adapters.RecentLeadsItemAdapter;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchLeadsActivity extends DataBaseActivity {

    private ImageButton searchBtn;
    private EditText searchText;
    private ListView leadListView;
    private TextView emptyListView;
    private LinearLayout searchLeadsLayout;
    /**
     * The same instance is handed to the adapter in initViews, so it must be refilled in place
     * (see updateView) rather than reassigned, or the adapter would keep showing the old list.
     */
    private List<Lead> leadList = new ArrayList<>();
    private RecentLeadsItemAdapter adapter;

    /**
     * Passed only to SearchLeadsTask; GetAllLeadsTask is given no limit.
     */
    private static final int LEAD_LIMIT = 50;

    private static final String TAG = "SearchLeadsActivity";
    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_leads_activity);

        initActionBar();

        initViews();

    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_search_leads_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        searchLeadsLayout = (LinearLayout) findViewById(R.id.search_leads_layout);

        searchBtn = (ImageButton) findViewById(R.id.search_leads_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A whitespace-only query such as "   " trims to "" and shows the alert instead of
                // searching.
                if (searchText.getText() == null || "".equals(searchText.getText().toString().trim())) {
                    MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_search_leads_empty_search), getString(R.string.alert_msg_search_leads_empty_search), -1, 1, getString(R.string.button_ok), "", null, null);
                } else {
                    // Stays unclickable until searchLeadsTaskCallback.onSuccess sets it clickable
                    // again, so repeated taps cannot start overlapping searches from this button.
                    searchBtn.setClickable(false);

                    new com.dranetra.tasks.SearchLeadsTask(getCurrentActivity(), dataBaseManager, LEAD_LIMIT, searchLeadsTaskCallback).execute(searchText.getText().toString().trim());  // start the task
                }
            }
        });

        // searchText is assigned after the button listener above is built; that listener only
        // reads the field when clicked, so the order is harmless.
        searchText = (EditText) findViewById(R.id.search_leads_search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every edit, so deleting the last character of a query restores the
                // full lead list without pressing search.
                if (searchText.getText() == null || searchText.getText().toString().trim().equals("")) {
                    new com.dranetra.tasks.GetAllLeadsTask(getCurrentActivity(), dataBaseManager, getAllLeadsTaskCallback).execute();
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for any editor action id. Unlike the button it does not disable searchBtn,
                // and blank text just hides the keyboard. Returning true consumes the action.
                if (v.getText() != null && !v.getText().toString().trim().equals("")) {
                    new com.dranetra.tasks.SearchLeadsTask(getCurrentActivity(), dataBaseManager, LEAD_LIMIT, searchLeadsTaskCallback).execute(v.getText().toString().trim());  // start the task
                }
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                return true;
            }
        });

        ImageView clearBtn = (ImageView) findViewById(R.id.search_leads_clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") also triggers afterTextChanged, which starts its own GetAllLeadsTask
                // for the empty text in addition to the one started below.
                searchText.setText("");
                new com.dranetra.tasks.GetAllLeadsTask(getCurrentActivity(), dataBaseManager, getAllLeadsTaskCallback).execute();
            }
        });

        // The consignment flag is read once here and fixed for the adapter's lifetime.
        Registration registration = new Registration(dataBaseManager);
        adapter = new RecentLeadsItemAdapter(SearchLeadsActivity.this, leadList, registration.isConsignmentExhibitor());
        leadListView = (ListView) findViewById(R.id.search_leads_lead_list);
        leadListView.setAdapter(adapter);
        leadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // open view of lead clicked on
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchLeadsLayout.getWindowToken(), 0);
                // position indexes leadList directly, which works because the adapter renders that
                // same list.
                ActivityNavigator.gotoLeadPageActivity(SearchLeadsActivity.this, dataBaseToken, leadList.get(position).getScanCode(), false);
            }
        });

        emptyListView = (TextView) findViewById(R.id.search_leads_no_results);

        // Until this load's callback runs, the list is empty.
        new com.dranetra.tasks.GetAllLeadsTask(this, dataBaseManager, getAllLeadsTaskCallback).execute();
    }

    private com.dranetra.tasks.GetAllLeadsTask.Callback getAllLeadsTaskCallback = new com.dranetra.tasks.GetAllLeadsTask.Callback() {
        @Override
        public void onSuccess(List<Lead> result) {
            // The full list is always shown and the no-results text hidden, even if the result is
            // empty.
            updateView(result, View.VISIBLE, View.GONE);
        }
    };

    private com.dranetra.tasks.SearchLeadsTask.Callback searchLeadsTaskCallback = new com.dranetra.tasks.SearchLeadsTask.Callback() {
        @Override
        public void onSuccess(List<Lead> result) {
            searchBtn.setClickable(true);
            // Only an empty search result brings up the no-results text in place of the list.
            if (result.isEmpty()) {
                updateView(result, View.GONE, View.VISIBLE);
            } else {
                updateView(result, View.VISIBLE, View.GONE);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                doBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    /**
     * Shared by the home button and the hardware back key, so the soft keyboard is hidden
     * whichever way the screen is left.
     */
    private void doBack() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchLeadsLayout.getWindowToken(), 0);
        finish();
    }

    /**
     * Copies result into leadList element by element, then notifies the adapter so its rows and
     * later click positions match. The two int arguments are View visibility constants, for
     * example VISIBLE and GONE.
     */
    private void updateView(List<Lead> result, int visibleListView, int visibleEmptyListView) {
        leadList.clear();
        for (Lead lead : result) {
            leadList.add(lead);
        }
        adapter.notifyDataSetChanged();
        leadListView.setVisibility(visibleListView);
        emptyListView.setVisibility(visibleEmptyListView);
    }
}
