/*
 * Shows a fixed list of six settings entries and routes each tap by its list position. Depending
 * on the entry, a tap opens another screen, asks for the admin password, or uploads debug
 * information. The position constants must match the order in which initViews adds the items,
 * because the click listener switches on the raw position. The debug path copies the event's
 * database to a temporary file and drops the attendee table from that copy. It then hands the log
 * file, the event's leads CSV and the copy to SendDebugInfoTask. The task callback deletes the
 * temporary copy on both success and error before showing the result.
 */
package com.dranetra.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.adapters.SettingsItemAdapter;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Event;
import com.dranetra.entities.SettingsItem;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.SendDebugInfoTask;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShowSettingsActivity extends DataBaseActivity {
	
	private static final String TAG = "ShowSettingsActivity";

	/**
	 * Each value is the index at which initViews adds the matching item, so reordering the
	 * additions there means renumbering these constants.
	 */
	private static final int SHOW_SETTINGS_ITEM_POS_PROFILE = 0;
	private static final int SHOW_SETTINGS_ITEM_POS_SHARE_SHOW = 1;
	private static final int SHOW_SETTINGS_ITEM_OFFLINE_MODE = 2;
	private static final int SHOW_SETTINGS_ITEM_ADVANCED_SETTINGS = 3;
	private static final int SHOW_SETTINGS_ITEM_ADMIN_SETTINGS = 4;
	private static final int SHOW_SETTINGS_ITEM_SEND_DEBUG_INFO = 5;
	
	private ListView mShowSettingsList;
	private ArrayList<SettingsItem> mShowSettingsItemList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		initActionBar();
		initViews();
	}
	
	private void initActionBar() {
		getSupportActionBar().setTitle(R.string.activity_show_settings_action_bar_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	private void initViews() {
		// The order of these additions sets the positions the click listener relies on.
		mShowSettingsItemList = new ArrayList<SettingsItem>();
		mShowSettingsItemList.add(new SettingsItem(R.drawable.ic_action_accounts, getString(R.string.activity_show_settings_profile_text)));
		mShowSettingsItemList.add(new SettingsItem(R.drawable.ic_action_share, getString(R.string.activity_show_settings_share_show_text)));
		mShowSettingsItemList.add(new SettingsItem(R.drawable.ic_action_network_wifi, getString(R.string.activity_show_settings_offline_mode_text)));
		mShowSettingsItemList.add(new SettingsItem(R.drawable.ic_action_settings_dark, getString(R.string.activity_show_settings_advanced_settings_text)));
		mShowSettingsItemList.add(new SettingsItem(R.drawable.ic_action_secure, getString(R.string.activity_show_settings_admin_settings_text)));
		mShowSettingsItemList.add(new SettingsItem(R.drawable.ic_action_email_dark,
				getString(R.string.activity_show_settings_send_debug_info_text)));
		SettingsItemAdapter mShowSettingsItemAdapter = new SettingsItemAdapter(this, mShowSettingsItemList);
		mShowSettingsList = (ListView) findViewById(R.id.settings_list);
		mShowSettingsList.setAdapter(mShowSettingsItemAdapter);
		// The listener is an inner class, so it reads dataBaseToken and getEvent() from this
		// activity.
		mShowSettingsList.setOnItemClickListener(new ShowSettingsItemOnClickListener()); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: 
            	finish();
            	return true;
            default:
            	return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	private class ShowSettingsItemOnClickListener implements ListView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			switch(position) {
				case SHOW_SETTINGS_ITEM_POS_PROFILE:
					ActivityNavigator.gotoShowProfileActivity(getCurrentActivity(), dataBaseToken);
					break;
				case SHOW_SETTINGS_ITEM_POS_SHARE_SHOW:
					ActivityNavigator.gotoShareShowActivity(getCurrentActivity(), dataBaseToken);
					break;
				case SHOW_SETTINGS_ITEM_OFFLINE_MODE:
					ActivityNavigator.gotoOfflineModeActivity(getCurrentActivity());
					break;
				case SHOW_SETTINGS_ITEM_ADVANCED_SETTINGS:
					ActivityNavigator.gotoAdvancedSettingsActivity(getCurrentActivity(), dataBaseToken);
					break;
				case SHOW_SETTINGS_ITEM_ADMIN_SETTINGS:
					// A new password view and dialog are built on each tap, so the field starts
					// empty every time.
					final View passwordView = LayoutInflater.from(getCurrentActivity()).inflate(R.layout.password_textbox, null);
					final EditText passwordContents = (EditText) passwordView.findViewById(R.id.password);
					AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
					builder.setTitle(R.string.alert_title_admin_password);
					builder.setMessage(R.string.alert_msg_admin_password);
					builder.setView(passwordView);
					builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// toggleSoftInput flips the keyboard's current state rather than
							// forcing it hidden, so its effect depends on whether the keyboard is
							// showing.
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
							
							String password = passwordContents.getText().toString();
							// The entered text is compared exactly, with no trimming, against a
							// string resource. A mismatch shows an alert and stays on this screen.
							if (password.equals(getString(R.string.admin_password))) {
								ActivityNavigator.gotoAdminSettingsActivity(getCurrentActivity(), dataBaseToken);
							} else {
								MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_invalid_admin_password), getString(R.string.alert_msg_invalid_admin_password), -1, 1, getString(R.string.button_ok), "", null, null);
							}
						}
					});
					// Cancel only closes the dialog and opens nothing.
					builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
					break;
				case SHOW_SETTINGS_ITEM_SEND_DEBUG_INFO:
					Event event = getEvent();
					String eventName = event.getName();
					String eventToken = event.getToken();
					// The log file has a fixed name, while the leads file name includes the event
					// name. For example, event "Expo" gives "Leads_Log_Expo.csv" in the app log
					// directory.
					String logPath = (new File(IOUtils.getAppLogDirectory(getCurrentActivity()), "Log.txt")).getPath();
					String leadsLogPath = (new File(IOUtils.getAppLogDirectory(getCurrentActivity()), String.format("Leads_Log_%s.csv", eventName))).getPath();
					// This is the bare file name sent with the upload, while leadsLogPath above is
					// the full path used to read the file.
					String leadsLogName = String.format("Leads_Log_%s.csv",eventName);
					// Send a copy of the database without the attendee table. A failed copy or drop
					// shows the error and sends nothing.
					try {
						// The copy is made into a temporary file, so the attendee table is dropped
						// only there and the event's own database keeps it.
						File tempDbFile = IOUtils.getTempDbFile(getCurrentActivity(), eventToken);
						File dbFile = IOUtils.getDbFile(getCurrentActivity(), eventToken);
						FileInputStream fileInputStream = new FileInputStream(dbFile);
						FileOutputStream fileOutputStream = new FileOutputStream(tempDbFile);
						IOUtils.copyFile(fileInputStream, fileOutputStream);
						fileInputStream.close();
						fileOutputStream.close();
						DataBaseManager dataBaseManager = new DataBaseManager();
						// The copy is opened with the event's key. A false result from
						// dropAttendeeTable becomes an IOException, so it shows the same error
						// alert as a file failure.
						dataBaseManager.attach(getCurrentActivity(), IOUtils.getTempDbFile(getCurrentActivity(), eventToken), event.getKey());
						if (!dataBaseManager.dropAttendeeTable()) {
							throw new IOException("Attendee table not dropped");
						}
					} catch (FileNotFoundException e) {
						// The break leaves the whole switch, so no upload starts when the copy or
						// the drop fails.
						MiscUtils.AlertModule(getCurrentActivity(), getCurrentActivity().getString(R.string.alert_title_send_debug_info_error), getCurrentActivity().getString(R.string.alert_msg_send_debug_info_error), -1, 1,
								getCurrentActivity().getString(R.string.button_ok), "", null, null);
						break;
					} catch (IOException e) {
						MiscUtils.AlertModule(getCurrentActivity(), getCurrentActivity().getString(R.string.alert_title_send_debug_info_error), getCurrentActivity().getString(R.string.alert_msg_send_debug_info_error), -1, 1,
								getCurrentActivity().getString(R.string.button_ok), "", null, null);
						break;
					}
					// The upload sends the temporary copy, not the live database. It is named
					// after the token, so token "ab12" gives "ab12.dat".
					String dataBasePath = IOUtils.getTempDbFile(getCurrentActivity(), eventToken).getPath();
					String dataBaseName = eventToken+ ".dat";
					SendDebugInfoTask sendDebugInfoTask = new SendDebugInfoTask(getCurrentActivity(), sendDebugInfoTaskCallback);
					// After the device id and event token, the arguments come in path-and-name
					// pairs: log, leads CSV, database copy.
					sendDebugInfoTask.execute(getUniqueDeviceId(), eventToken, logPath, "Log.txt", leadsLogPath, leadsLogName, dataBasePath, dataBaseName);
					break;
				default:
					break;
			}
			
		}
	}
	
	/**
	 * Each handler finds the temporary file again through getEvent()'s token, the same lookup used
	 * to create it, and deletes it before showing the outcome.
	 */
	private SendDebugInfoTask.Callback sendDebugInfoTaskCallback = new SendDebugInfoTask.Callback() {
		
		@Override
		public void onSuccess() {
			IOUtils.getTempDbFile(getCurrentActivity(), getEvent().getToken()).delete();
			MiscUtils.AlertModule(getCurrentActivity(), getCurrentActivity().getString(R.string.alert_title_send_debug_info_sent), getCurrentActivity().getString(R.string.alert_msg_send_debug_info_sent), -1, 1, 
					getCurrentActivity().getString(R.string.button_ok), "", null, null);
		}
		
		@Override
		public void onError(Exception e) {
			IOUtils.getTempDbFile(getCurrentActivity(), getEvent().getToken()).delete();
			MiscUtils.AlertModule(getCurrentActivity(), getCurrentActivity().getString(R.string.alert_title_send_debug_info_failed), getCurrentActivity().getString(R.string.alert_msg_send_debug_info_failed), -1, 1, 
					getCurrentActivity().getString(R.string.button_ok), "", null, null);
		}
	};
}
