/*
 * Edits the device nickname stored for the current database. initViews reads the stored nickname
 * into both the text field and deviceNickname, which then holds the last accepted value. doBack
 * runs for Back, Home/Up and save, and compares the trimmed field with deviceNickname. An
 * unchanged value just closes the screen. A changed value starts SaveShowProfileTask if the
 * network is reachable, and otherwise shows an alert. On success the callback also records the
 * nickname as the default before closing. Every alert here uses okOnClickListener, so dismissing
 * it closes the screen as well.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dranetra.R;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.SaveShowProfileTask;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.NetworkHelper;

public class ShowProfileActivity extends DataBaseActivity {
	
	private static final String TAG = "ShowProfileActivity";

	private EditText deviceNicknameText;
	/**
	 * Starts empty, so when nothing is stored, a blank field counts as unchanged and any text
	 * counts as a change.
	 */
	private String deviceNickname = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_profile_activity);
		initActionBar();
		initViews();
	}

	private void initActionBar() {
		getSupportActionBar().setTitle(R.string.activity_show_profile_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	private void initViews() {
		String profile = additionalDataBaseHelper.getDeviceNickname(dataBaseToken);
		deviceNicknameText = (EditText) findViewById(R.id.show_profile_device_nickname); 
		// A null result leaves the field as the layout defines it and deviceNickname as "".
		if (profile != null) { 
			deviceNickname = profile;
			deviceNicknameText.setText(deviceNickname);
		} 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.show_profile_activity, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // The save item breaks out of the switch and still reaches the superclass handler, while
        // Home returns true at once.
        case R.id.action_show_profile_save:
        	doBack();
        	break;
        case android.R.id.home:
        	doBack();
        	return true;
        default:
            break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		doBack();
	}
	
	private void doBack() {
		// Example: stored "Kiosk", typed " Kiosk " trims to "Kiosk", which matches, so the screen
		// closes with no request. Typed "Kiosk 2" differs and is sent.
		if (!deviceNickname.equals(deviceNicknameText.getText().toString().trim())) {
			if(NetworkHelper.isNetworkReachable(getCurrentActivity())) {
				// deviceNickname is updated before the task runs because onSuccess reads this
				// field to save the default nickname.
				deviceNickname = deviceNicknameText.getText().toString().trim();
				SaveShowProfileTask updateInfoTask = new SaveShowProfileTask(this, additionalDataBaseHelper, saveShowProfileTaskCallback);
				updateInfoTask.execute(getUniqueDeviceId(), dataBaseToken, deviceNickname);
			} else {
				// With no network the OK button closes the screen, so the edited nickname is not
				// sent.
				MiscUtils.AlertModule(this, getString(R.string.alert_title_profile_update_error), getString(R.string.alert_msg_profile_update_error), -1, 1, getString(R.string.button_ok), "", okOnClickListener, null);
			}
		} else {
			finish();
		}
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	private SaveShowProfileTask.Callback saveShowProfileTaskCallback = new SaveShowProfileTask.Callback() {
		
		@Override
		public void onSuccess() {
			LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Setting Default Profile; nickname: " + deviceNickname);
			// The value saved here is the one doBack stored in deviceNickname before starting the
			// task.
			saveDefaultDeviceNickname(deviceNickname);
			finish();
		}
		
		@Override
		public void onError(Exception e) {
			if (e instanceof ServerAccessException) {
				MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_connection_error_general), getString(R.string.alert_msg_connection_error_general), -1, 1, getString(R.string.button_ok), "", okOnClickListener, null);
			} else {
				MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_connection_error_general), getString(R.string.alert_msg_connection_error_general), -1, 1, getString(R.string.button_ok), "", okOnClickListener, null);
			}
		}
	};
	
	/**
	 * Shared by the no-network alert and both error alerts, so dismissing any of them leaves the
	 * screen.
	 */
	private DialogInterface.OnClickListener okOnClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
}
