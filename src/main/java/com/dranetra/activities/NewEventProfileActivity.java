/*
 * Collects a device nickname and an optional account email and name, checks them, and saves them
 * with SaveNewEventProfileTask. After the save succeeds, or the server answers 409, it downloads
 * the event database with GetDataBaseTask and then opens the enter-event screen. Fields start out
 * filled from the stored default nickname and account. If the download returns 202, a daemon Timer
 * runs TimerTimeout, which starts the download again on the UI thread. isDataValid must run before
 * each save, because it sets saveShareShowAccount, which the save task is given.
 */
package com.dranetra.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dranetra.ActivityNavigator;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.entities.Account;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.tasks.SaveNewEventProfileTask;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class NewEventProfileActivity extends DataBaseActivity {
	private static final String TAG = "NewEventProfileActivity";
	
	private EditText deviceNicknameText;
	private EditText accountNameText;
	private EditText accountEmailText;
	
	private String deviceNickname;
	private boolean saveShareShowAccount;

	@Override
	protected boolean IsDatabaseExistObligatory() {
		// Returns false, so no database for the event has to exist yet when this screen opens; the
		// download that follows a save is what creates it.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_event_profile_activity);
		initActionBar();
		initViews();
	}

	//----------------------------- INIT METHODS --------------------------------------------------
	
	private void initActionBar() {
		getSupportActionBar().setTitle(R.string.activity_new_event_profile_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
	}
	
	private void initViews() {
		deviceNicknameText = (EditText)findViewById(R.id.new_event_profile_device_nickname);
		// The keyboard's next-field order is nickname, then email, then name, which is not the
		// order the fields are declared in.
		deviceNicknameText.setNextFocusDownId(R.id.new_event_profile_account_email);
		accountEmailText = (EditText)findViewById(R.id.new_event_profile_account_email);
		accountEmailText.setNextFocusDownId(R.id.new_event_profile_account_name);
		accountNameText = (EditText)findViewById(R.id.new_event_profile_account_name);
		
		// The result is checked with isEmpty, so it has to be non-null; an empty default leaves
		// the field blank for the user to fill in.
		final String _defaultDeviceNickname = getDefaultDeviceNickname();
		if (!_defaultDeviceNickname.isEmpty()) {
			deviceNicknameText.setText(_defaultDeviceNickname);
		}
		final Account _defaultAccount = getDefaultAccount();
		if (_defaultAccount != null) {
			accountEmailText.setText(_defaultAccount.getLogin());
			accountNameText.setText(_defaultAccount.getAccountName());
		}
	}
	
	//----------------------------- CALLBACKS -----------------------------------------------------
	
	private SaveNewEventProfileTask.Callback saveNewEventProfileDataTaskCallback =
			new SaveNewEventProfileTask.Callback() {
		@Override
		public void onSuccess() {
			LoggerFactory.obtainLogger(TAG).appendLog(
					getCurrentActivity(),
					"Setting Default Profile; deviceNickname: " + deviceNickname);
			// Storing the nickname as the default lets initViews fill it in next time. retryCount
			// is reset so that 202 retries during this download are counted from zero.
			saveDefaultDeviceNickname(deviceNickname);
			retryCount = 0;
			new GetDataBaseTask(NewEventProfileActivity.this, null, getCurrentKey(),
					getDataBaseTaskCallback, 0, true, true)
				.execute(new String[] { getUniqueDeviceId(), dataBaseToken, getEvent().getName() });
		}

		@Override
		public void onError(Exception e) {
			// A 409 starts the same download as onSuccess, but the nickname is not stored as the
			// default.
			if (e instanceof ServerAccessException) {
				switch(((ServerAccessException)e).getErrorCode()) {
				case SERVER_ERROR_CODE_409:
					retryCount = 0;
					new GetDataBaseTask(NewEventProfileActivity.this, null, getCurrentKey(),
							getDataBaseTaskCallback, 0, true, true)
						.execute(new String[] { getUniqueDeviceId(), dataBaseToken, getEvent().getName() });
					break;
				default:
					// This alert has no listener, so the user stays on this screen and can press
					// save again.
					MiscUtils.AlertModule(
							getCurrentActivity(),
							getString(R.string.alert_title_connection_error_general),
							getString(R.string.alert_msg_connection_error_general),
							-1, 1,
							getString(R.string.button_ok),
							"", null, null);
				}
			}
			else {
				MiscUtils.AlertModule(
						getCurrentActivity(),
						getString(R.string.alert_title_connection_error_general),
						getString(R.string.alert_msg_connection_error_general),
						-1, 1,
						getString(R.string.button_ok),
						"", null, null);
			}
		}
	};
	
	private GetDataBaseTask.Callback getDataBaseTaskCallback = new GetDataBaseTask.Callback() {
		@Override
		public void onError(Exception e) {
			if (e instanceof ServerAccessException){
				switch(((ServerAccessException)e).getErrorCode()) {
				case SERVER_ERROR_CODE_202:
					// Retry count trace: the first 202 sets the count to 1 and schedules a retry.
					// The fourth 202 makes it 4, which is greater than 3, so the user is sent
					// home. That makes four download attempts in total.
					retryCount++;
					if (retryCount > 3) {
						MiscUtils.AlertModule(
								getCurrentActivity(),
								getString(R.string.alert_title_server_unavailable),
								getString(R.string.alert_msg_db_not_prepared),
								-1, 1,
								getString(R.string.button_ok),
								"", homeActivityOnClickListener, null);
					}
					else {
						// Each retry creates a new daemon Timer, so a pending retry does not keep
						// the process alive.
						retryTimer = new Timer(true);
						retryTimer.schedule(new TimerTimeout(), RETRY_WAIT_TIME);
						showRetryingProgress();
					}
					break;
				case SERVER_ERROR_CODE_204: //None Data Base has been created
					MiscUtils.AlertModule(
							getCurrentActivity(),
							getString(R.string.alert_title_db_none),
							getString(R.string.alert_msg_db_none),
							-1, 1,
							getString(R.string.button_ok),
							"", homeActivityOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_403: //Invalid Version
					MiscUtils.AlertModule(
							getCurrentActivity(),
							"",
							getString(R.string.alert_msg_app_version_invalid),
							-1, 1,
							getString(R.string.button_ok),
							"", homeActivityOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_405: //Data Base's Data is not Synchronized
					MiscUtils.AlertModule(
							getCurrentActivity(),
							getString(R.string.alert_title_db_re_sync_error),
							getString(R.string.alert_msg_db_re_sync_error),
							-1, 1,
							getString(R.string.button_ok),
							"", null, null);
					break;
				case SERVER_ERROR_CODE_406: //Data Base synchronization error
					MiscUtils.AlertModule(
							getCurrentActivity(),
							getString(R.string.alert_title_db_sync_error),
							getString(R.string.alert_msg_db_sync_error),
							-1, 1,
							getString(R.string.button_ok),
							"", null, null);
					break;
				default:
					MiscUtils.AlertModule(
							getCurrentActivity(),
							getString(R.string.alert_title_connection_error_general),
							getString(R.string.alert_msg_connection_error_general),
							-1, 1,
							getString(R.string.button_ok),
							"", homeActivityOnClickListener, null);
				}
			}
			else {
				MiscUtils.AlertModule(
						getCurrentActivity(),
						getString(R.string.alert_title_connection_error_general),
						getString(R.string.alert_msg_connection_error_general),
						-1, 1,
						getString(R.string.button_ok),
						"", homeActivityOnClickListener, null);
			}
		}

		// The progress callbacks are left empty because this screen shows no download progress,
		// only the retry progress.
		@Override
		public void onMessageUpdate(String message) {
		}

		@Override
		public void onProgressMaxSize(int maxProgress) {
		}
		
		@Override
		public void onUpdateProgress(int progress) {
		}
		
		@Override
		public void onSuccess(int version) {
			// A DataBaseException from getting the manager or updating the event info is only
			// logged. The user is still taken to the enter-event screen.
			try {
				dataBaseManager = ((ETApplication)getApplication()).getDBManager(dataBaseToken, getCurrentKey());
				updateEventInfo(version);
			}
			catch (DataBaseException e) {
				LoggerFactory.obtainLogger(getTag()).e(e.getMessage(), e);
			}
			ActivityNavigator.gotoEnterEventActivity(getCurrentActivity(), dataBaseToken, true);
			// finish removes this screen from the back stack, so the profile form is not shown
			// again after the event opens.
			finish();
		}

		@Override
		public void onCancel() {
			// Cancelling the download still leads to the enter-event screen, because the profile
			// has already been saved by this point.
			ActivityNavigator.gotoEnterEventActivity(getCurrentActivity(), dataBaseToken, true);
			finish();
		}
	};
	
	private DialogInterface.OnClickListener homeActivityOnClickListener =
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			// Used by alerts for errors this screen cannot recover from. It opens the home screen
			// and closes this activity, because the back key is blocked here.
			ActivityNavigator.gotoHomeActivity(getCurrentActivity(), null);
			dialog.dismiss();
			finish();
		}
	};
	
	//---------------------------------- Timer ----------------------------------------------------
	
	private class TimerTimeout extends TimerTask {
		@Override
		public void run() {
			// TimerTask.run executes on the Timer's background thread. The retry progress and the
			// new task are therefore moved onto the UI thread.
			NewEventProfileActivity.this.getCurrentActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					dismissRetryingProgress();
					new GetDataBaseTask(NewEventProfileActivity.this, null, getCurrentKey(),
							getDataBaseTaskCallback, 0, true, true)
						.execute(new String[] { getUniqueDeviceId(), dataBaseToken, getEvent().getName() });
				}
			});
		}
	}
	
	//----------------------------- UI CALLBACKS --------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_event_profile_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button is disabled in initActionBar. The item is still consumed here, so it
		// never reaches the superclass.
		case android.R.id.home:
			break;
		case R.id.action_new_event_profile_save:
			if (isDataValid()) {
				// Hide the input keyboard
		        InputMethodManager imm = (InputMethodManager)getSystemService(
	                      Context.INPUT_METHOD_SERVICE);
	            // The keyboard is hidden before the save task starts.
	            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
	            // The nickname is kept in a field because onSuccess reads it later, after the task
	            // finishes, to store it as the default.
	            deviceNickname = deviceNicknameText.getText().toString().trim();
	            final String _accountName = accountNameText.getText().toString().trim();
	            final String _accountEmail = accountEmailText.getText().toString().trim();
	            // The task arguments are the device id, the database token, the nickname, the
	            // email and the name, in that order. saveShareShowAccount comes from the
	            // isDataValid call just made.
	            new SaveNewEventProfileTask(this, additionalDataBaseHelper, saveShareShowAccount,
	            		saveNewEventProfileDataTaskCallback, true)
				.execute(new String[] { getUniqueDeviceId(), dataBaseToken, deviceNickname,
						_accountEmail, _accountName });
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//Do Nothing
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	//------------------------------ HELPER METHODS -----------------------------------------------
	
	private boolean isDataValid() {
		// The flag is reset on every call, so a true value from an earlier valid account does not
		// carry over to a later save.
		saveShareShowAccount = false;
		
		final String _deviceNickname = deviceNicknameText.getText().toString().trim();
		final String _accountName = accountNameText.getText().toString().trim();
		final String _accountEmail = accountEmailText.getText().toString().trim();
		
		if (_deviceNickname.isEmpty()) {
			MiscUtils.AlertModule(this,
					this.getString(R.string.alert_title_registration_name_error),
					this.getString(R.string.alert_msg_registration_name_error),
					-1, 1, this.getString(R.string.button_ok), "", null, null);
			return false;
		}
		
		if (_accountEmail.equals("") && _accountName.equals("")) {
			saveShareShowAccount = false;
			return true;
		}
		else if (_accountEmail.equals("") || _accountName.equals("")) {
			showMasterAccountInvalidDialog();
			return false;
		}
		else {
			if (!StringUtils.checkEmailFormat(_accountEmail)) {
				showMasterAccountInvalidDialog();
				return false;
			}
			else {
				saveShareShowAccount = true;
				return true;
			}
		}
	}
	
	private void showMasterAccountInvalidDialog() {
		MiscUtils.AlertModule(this,
				this.getString(R.string.alert_title_master_account_invalid),
				this.getString(R.string.alert_msg_master_account_invalid),
				-1, 1, this.getString(R.string.button_ok), "", null, null);
	}
	
	@Override
	protected String getTag() {
		// Gives the superclass this activity's log tag; onSuccess also uses it through getTag when
		// it logs a DataBaseException.
		return TAG;
	}
}
