/*
 * Splash screen that decides which screen to open at launch. If the saved offline_mode preference
 * is set, a dialog lets the user go online, which clears the preference, or stay offline;
 * otherwise a remote event fetch is attempted. Every path ends in GetLocalEventList, which reloads
 * and sorts the stored events and hands the first one to LoadMostRecentEvent. That method routes
 * to the profile, room, sessions or welcome screen. The forceRefreshEvents argument carries
 * whether the remote fetch was skipped or failed.
 */
package com.dranetra.activities.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.activities.EventsListActivity;
import com.dranetra.adapters.ShowGalleryAdapter;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.Event;
import com.dranetra.entities.RocSettings;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetRemoteEventListTask;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.NetworkHelper;

import java.util.List;

public class LaunchActivity extends EventsListActivity {
	private final static String TAG = "LaunchActivity";

	private List<Event> eventList;
	/**
	 * Set only by the fetch error callback and then passed straight to GetLocalEventList.
	 */
	private boolean remoteEventListError = false;
	private GetRemoteEventListTask.Callback getRemoteEventListTaskCallback = new GetRemoteEventListTask.Callback(){
		@Override
		public void onSuccess() {
			// A successful fetch loads the local events without touching their reload-image flags.
			GetLocalEventList(false);
		}

		@Override
		public void onError(Exception e) {
			if (e instanceof ServerAccessException) {
				ServerAccessException sae = (ServerAccessException)e;
				// An exception carrying SERVER_ERROR_CODE_204 is not treated as a failure, so the
				// flag stays false. Any other code, or any other exception type such as an I/O
				// error, sets it, and the local list then loads with its reload-image flags
				// cleared.
				if (sae.getErrorCode() != SERVER_ERROR_CODE_204) {
					remoteEventListError = true;
				}
			} else {
				remoteEventListError = true;
			}
			GetLocalEventList(remoteEventListError);
		}
	};
	private DialogInterface.OnClickListener onlineOnClickListener = 
	new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences prefs = getSharedPreferences("dranetra_preferences", MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("offline_mode", false);
			// commit writes the preference synchronously before the fetch starts, so a later
			// launch already sees online mode.
			ed.commit();
			GetRemoteEventList(true);
			dialog.dismiss();
		}
	};
	private DialogInterface.OnClickListener offlineOnClickListener = 
	new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Staying offline keeps the preference set and goes straight to local events with the
			// forced refresh.
			GetRemoteEventList(false);
			dialog.dismiss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger(TAG).appendLog(this, "App Launch, App Version: " + 
					MiscUtils.getAppVersion(this) + ", OS Version: " + 
					MiscUtils.getAndroidVersion());
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		SharedPreferences prefs = getSharedPreferences("dranetra_preferences", MODE_PRIVATE);
		// Defaults to false, so a first launch skips the dialog and tries the remote fetch.
		boolean isTabletInOfflineMode = prefs.getBoolean("offline_mode", false);
		
		// If tablet is in offline mode at the start then prompt the user to decide whether he wants to
		// continue with offline mode, or Try to go online
		if (isTabletInOfflineMode) {
			MiscUtils.AlertModule(this, this.getString(R.string.alert_title_offline_mode), this.getString(R.string.alert_msg_offline_mode), android.R.drawable.ic_dialog_alert, 2, 
					this.getString(R.string.button_online), this.getString(R.string.button_offline), onlineOnClickListener, offlineOnClickListener);
		} else {
			GetRemoteEventList(true);
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause ();
	}
	
	private void GetRemoteEventList(boolean refresh) {
		if (refresh) {
			boolean isNetworkReachable = NetworkHelper.isNetworkReachable(this);
			
			Intent intent = getIntent();
			// Fetches remotely only for an ACTION_MAIN launch intent with a reachable network. For
			// example, a launch by another action, or one without a network, loads local events
			// directly.
			if ((intent != null) 
					&& Intent.ACTION_MAIN.equals(intent.getAction())
					&& isNetworkReachable) {
				new GetRemoteEventListTask(
						this, 
						false, 
						getRemoteEventListTaskCallback).
						execute(getUniqueDeviceId());
			} else {
				GetLocalEventList(true);
			}
		} else {
			GetLocalEventList(true);
		}
	}

	private void LoadMostRecentEvent() {
		// A null or empty list sends the user to the welcome screen and finishes this one.
		if (eventList != null && eventList.size() > 0) {
	        // Takes the first event after sorting and stores index 0 in the inherited position
	        // field.
	        position = 0;
	        Event launchEvent = eventList.get(position);
			
	        // The comparison ignores case through toLowerCase; a match opens the join-profile
	        // screen for the event's token and closes the splash.
	        if (additionalDataBaseHelper.getDeviceNickname(launchEvent.getToken()).toLowerCase().equals("unknown mobile user")) {
	    		ActivityNavigator.gotoJoinShowProfileActivity(this, launchEvent.getToken());
	    		this.finish();
	        }
	        else  
	        {
		        // Without a sessions database file for the event the room screen opens directly;
		        // with one, its stored settings decide.
		        if (!IOUtils.isExistsSessionsDbFile(this, launchEvent.getEventId())) {
		        	gotoRoomActivity(launchEvent, true);
		        } else {
		        	// Check whether the user has selected a room or not.
		        	SessionsDatabase queryDatabase = new SessionsDatabase(this, IOUtils.getSessionsDbFile(this, launchEvent.getEventId()));
		        	RocSettings settings = queryDatabase.GetSettings(); 
		        	// A missing settings row, a room id of 0 or an empty room name each lead to
		        	// the room screen; only a complete selection opens the sessions screen.
		        	if (settings == null || settings.getRoomId() == 0 || settings.getRoomName().isEmpty()) {
		        		gotoRoomActivity(launchEvent, true);
		        	} else {
			        	gotoSessionsActivity(launchEvent, true);
		        	}
		        }
	        }
		} else {
			ActivityNavigator.gotoWelcomeActivity(this);
			this.finish();
		}
	}
	
	private void GetEventList() {
		eventList = getEventList();
		eventList = sortEvents(eventList); 
		// The adapter is rebuilt each time from the freshly sorted list.
		adapter = new ShowGalleryAdapter(this, eventList, additionalDataBaseHelper);
	}
	
	private void GetLocalEventList(boolean forceRefreshEvents) {
		GetEventList();
		if (forceRefreshEvents) {
			// When forced, every event's reload-image flag is cleared before routing.
			for(Event event: eventList) {
				event.setReloadImage(false);
			}
		}
		LoadMostRecentEvent();
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}

	/**
	 * Left empty because this screen shows no event list.
	 */
	@Override
	protected void updateEventListView(List<Event> eventList) {}
}
