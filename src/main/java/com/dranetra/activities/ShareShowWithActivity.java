/*
 * Lets the user share the show with someone by entering a name and an email address, which
 * ShareShowWithTask then sends along with the device id and database token. The save item, the
 * Home/Up button and the Back key each call saveAndExit, so leaving the screen by any of these
 * three runs the same check. If both fields are blank the screen just closes. Valid input with a
 * reachable network starts the task, and any other input shows an alert and keeps the screen open.
 * The task reports through shareShowWithTaskCallback, which closes the screen on success.
 */
package com.dranetra.activities;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.ShareShowWithTask;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.NetworkHelper;
import com.dranetra.utils.StringUtils;

public class ShareShowWithActivity extends AccountActivity {
	
	private static final String TAG = "ShareShowWithActivity";
	
	@Override
	protected void initViews() {
		super.initViews();
		LoggerFactory.obtainLogger(TAG).appendLog(this, "initViews");
		initActionBar();
		((TextView)findViewById(R.id.share_show_help)).setText(R.string.activity_share_show_help_text);
	}

	private void initActionBar() {
		getSupportActionBar().setTitle(R.string.activity_share_show_with_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.share_show_with_activity, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Both the save action and the Home/Up button save and leave the screen.
	    switch (item.getItemId()) {
	        case R.id.action_share_show_with_save:
	        	saveAndExit();
	        	return true;
	        case android.R.id.home: 
	        	saveAndExit();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private boolean isDataValid(String email, String name) {
		// Both values arrive trimmed. If exactly one field is blank, saveAndExit reaches this
		// check and it fails, so the invalid-account alert is shown.
		return !email.equals("") && !name.equals("") && StringUtils.checkEmailFormat(email);
	}
	
	private void saveAndExit() {
		// emailText and nameText are not declared in this class, so they come from
		// AccountActivity.
		String email = emailText.getText().toString().trim();
		String name = nameText.getText().toString().trim();
		// Both fields blank means nothing to share, so the screen closes without a request.
		// Filling only one field does not count as blank and is checked below.
		if (email.equals("") && name.equals("")) {
			finish();
		} else if (isDataValid(email, name)) {
			if(NetworkHelper.isNetworkReachable(this)) {
				ShareShowWithTask shareShowWithTask = new ShareShowWithTask(this, shareShowWithTaskCallback);
				// The four values are passed in this order: device id, database token, name,
				// email.
				shareShowWithTask.execute(getUniqueDeviceId(), dataBaseToken, name, email);
			} else {
				MiscUtils.AlertModule(this, getString(R.string.alert_title_share_show_new_account_error), getString(R.string.alert_msg_share_show_new_account_error), -1, 1, getString(R.string.button_ok), "", null, null);
			}
		} else {
			MiscUtils.AlertModule(this, getString(R.string.alert_title_share_show_account_invalid), getString(R.string.alert_msg_share_show_account_invalid), -1, 1, getString(R.string.button_ok), "", null, null);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		saveAndExit();
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * On error the alert has no listener, so the screen stays open. Pressing Back or save again
	 * reruns saveAndExit with the same fields.
	 */
	private ShareShowWithTask.Callback shareShowWithTaskCallback = new ShareShowWithTask.Callback() {
		
		@Override
		public void onSuccess() {
			finish();
		}
		
		@Override
		public void onError(Exception e) {
			MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_connection_error_general), getString(R.string.alert_msg_connection_error_general), -1, 1, getString(R.string.button_ok), "", null, null);
		}
	};

}
