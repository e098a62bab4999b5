/*
 * Lists the accounts the show is shared with and lets the user remove one or add a new one. On
 * every resume the list is fetched from the server with GetShareShowAccountsTask when the network
 * is reachable, and otherwise taken from getAccountList. Removing an account goes through the
 * adapter callback to RemoveShareShowAccountTask, and a successful removal redraws the list from
 * getAccountList. The menu opens the sharing screen for a new account, and home closes the
 * activity.
 */
package com.dranetra.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.adapters.ShareShowItemAdapter;
import com.dranetra.entities.Account;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetShareShowAccountsTask;
import com.dranetra.tasks.RemoveShareShowAccountTask;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.NetworkHelper;

import java.util.List;

public class ShareShowActivity extends DataBaseActivity
{
	private static final String TAG = "ShareShowActivity";
	
	private ListView accountList;
	private TextView noAccountsText;
	private ShareShowItemAdapter adapter;
	
	/**
	 * Holds this activity so the anonymous callbacks can pass it to the task, since this inside
	 * them refers to the callback.
	 */
	private DataBaseActivity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LoggerFactory.obtainLogger(TAG).appendLog(this,"onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_show_activity);
		
		activity = this;
		
		initActionBar();
		initViews();
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Runs on every resume, including a return from the new-account screen, so a new share
		// shows up without extra code.
		if(NetworkHelper.isNetworkReachable(getCurrentActivity()))
		{
			GetShareShowAccountsTask task = 
					new GetShareShowAccountsTask(this, getShareShowAccountsTaskCallback);
			
			task.execute(getUniqueDeviceId(), dataBaseToken);
		}
		else
		{
			// Offline, the list comes from getAccountList instead of the server.
			updateAccountList(getAccountList());
		}
	}
	
	private void initActionBar()
	{
		getSupportActionBar().setTitle(R.string.activity_share_show_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	private void initViews()
	{
		accountList = (ListView) findViewById(R.id.share_show_account_list);
		noAccountsText = (TextView) findViewById(R.id.share_show_no_account_text);		
	}
	
	private void updateAccountList(List<Account> accounts)
	{
		// A null or empty list hides the list view and shows the no-accounts text.
		if(accounts == null || accounts.isEmpty()) 
		{ 
			accountList.setVisibility(View.GONE);
			noAccountsText.setVisibility(View.VISIBLE);
		}
		else 
		{ 
			accountList.setVisibility(View.VISIBLE);
			noAccountsText.setVisibility(View.GONE);
			// A new adapter is built for each update, bound to the remove callback.
			adapter = new ShareShowItemAdapter(this, accounts, shareShowItemAdapterCallback);
			accountList.setAdapter(adapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.share_show_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_share_show_new:
				ActivityNavigator.gotoShareShowWithActivity(this, dataBaseToken);
				// After starting the new-share screen, this case falls through to the superclass
				// return.
				break;
				
			case android.R.id.home:
				doBack();              
		        // Home is handled here and reports the item as consumed.
		        return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	private void doBack() 
	{
		this.finish();
	}
	
	private ShareShowItemAdapter.Callback shareShowItemAdapterCallback = new ShareShowItemAdapter.Callback() {

		@Override
		public void onRemoveAccount(Account account)
		{
			// Removal needs the network. Offline, only an alert is shown and the list is left
			// unchanged.
			if(NetworkHelper.isNetworkReachable(getCurrentActivity())) {
				RemoveShareShowAccountTask task = 
					new RemoveShareShowAccountTask
						(activity, account, removeShareShowAccountTaskCallback);
			
				task.execute(getUniqueDeviceId(), dataBaseToken);
			} else {
				MiscUtils.AlertModule(getCurrentActivity(), 
						getCurrentActivity().getString(R.string.alert_title_share_show_remove_account_error), 
						getCurrentActivity().getString(R.string.alert_msg_share_show_remove_account_error), 
						-1, 
						1, 
						getCurrentActivity().getString(R.string.button_ok), 
						"", 
						null, 
						null);
			}
		}	
	};
	
	private RemoveShareShowAccountTask.Callback removeShareShowAccountTaskCallback = new RemoveShareShowAccountTask.Callback() {

		@Override
		public void onSuccess()
		{
			// After a successful removal the list is reread through getAccountList rather than
			// fetched again from the server.
			List<Account> accounts = getAccountList();
			
			updateAccountList(accounts);
		}

		@Override
		public void onError(Exception e)
		{
			// On failure, a general connection alert is shown and the displayed list is kept.
			MiscUtils.AlertModule(getCurrentActivity(), 
					getString(R.string.alert_title_connection_error_general), 
					getString(R.string.alert_msg_connection_error_general), 
					-1, 
					1, 
					getString(R.string.button_ok), 
					"", 
					null, 
					null);
		}
		
	};
	
	private GetShareShowAccountsTask.Callback getShareShowAccountsTaskCallback = new GetShareShowAccountsTask.Callback() {

		// The fetched accounts replace the displayed list, and an empty result shows the
		// no-accounts text.
		@Override
		public void onSuccess(List<Account> accounts)
		{			
			updateAccountList(accounts);
		}		
	};
}
