/*
 * Runs the main screen for one event: it opens the event's database, shows the event logo and the
 * most recent leads with their sync status, and turns badge scans or typed badge IDs into leads. A
 * scan comes back as bytes in onActivityResult. processScan decodes them and extracts an ID, and
 * processScan or processEnteredScan then tries existing leads, the local attendee table and a
 * remote lookup in the order the event's badge priority allows, ending at gotoLeadPage through the
 * shared scannedLead field. Database freshness is watched by a repeating timer and version-check
 * tasks whose callbacks offer or announce a new download, which getDataBaseTaskCallback handles.
 * Syncing exports unsynced tags before unsynced leads, and each sync callback redraws the status
 * line. Typed IDs are checked against a ring of recent entries and a per-event failure count kept
 * in shared preferences.
 */
package com.dranetra.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranetra.ActivityNavigator;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.activities.home.LaunchActivity;
import com.dranetra.adapters.DrawerMenuItemAdapter;
import com.dranetra.entities.DrawerMenuItem;
import com.dranetra.entities.Event;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.EventLogoDownloaderTask;
import com.dranetra.tasks.ExportTagsTask;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.tasks.GetDatabaseVersionTask;
import com.dranetra.tasks.GetRecentLeadsTask;
import com.dranetra.tasks.GetRemoteLeadTask;
import com.dranetra.tasks.SyncLeadsTask;
import com.dranetra.utils.ActivityTimer;
import com.dranetra.utils.DateUtils;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.NetworkHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EventPageActivity extends DataBaseActivity {
	private static final String TAG = "EnterEventActivity";
	/**
	 * Read from the shared preferences in initActionBar and used only to add an offline suffix to
	 * the action bar title.
	 */
	boolean offlineMode = false;

	public final static String INTENT_IS_NEW_EVENT = "is_new_event";
	public final static String INTENT_DB_UPDATE = "db_update";
	public final static String INTENT_SCAN_BADGE = "scan_badge";
	public final static String INTENT_REMOTE_EVENT_LIST_ERROR = "remoteEventListError";

	public static final String AZTEC_SYMBOLOGY = "aztec";
	public static final String CODE128_SYMBOLOGY = "code128";
	public static final String CODE39_SYMBOLOGY = "code39";
	public static final String DATAMATRIX_SYMBOLOGY = "datamatrix";
	public static final String PDF417_SYMBOLOGY = "pdf417";
	public static final String QR_SYMBOLOGY = "qr";

	/**
	 * Passed to GetRecentLeadsTask as the most leads shown as cards below the scan buttons.
	 */
	public static final int RECENT_LEADS_LIMIT = 10;
	/**
	 * Delay and period of the repeating database version check started in onCreate; 10800000 ms is
	 * three hours, so the first check after start-up comes from the direct isDatabaseUpdated call
	 * rather than from the timer.
	 */
	private static final int DB_CHECK_TIMEOUT_LONG_MILLIS = 10800000;
	private static final int DB_CHECK_TIMEOUT_SHORT_MILLIS = 300000;

	SharedPreferences settings;

	private boolean alreadyResumed;

	private EventSettings eventSettings;

	private LinearLayout eventPageLayout;
	private Button syncButton;
	private FloatingActionButton searchFab;
	private LinearLayout recentLeadsStatusLayout;
	private ImageView recentLeadsStatusIcon;
	private ProgressBar recentLeadsSyncProgressBar;
	private TextView recentLeadsStatusTextView;
	private TextView recentLeadsHintTextView;
	private LinearLayout recentLeadsSampleCardView;
	private LinearLayout recentLeadsScrollViewLayout;
	private FrameLayout eventLogoLayout;
	private TextView eventLogoTextView;
	private ImageView eventLogo;

	private Menu optionsMenu;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private ArrayList<DrawerMenuItem> mDrawerMenuItemList;

	private NfcAdapter mNfcAdapter;

	/**
	 * Shared between the scan handlers and idKeepAsIsOnClickListener: the ID written here is the
	 * one saved as a bare lead when the user chooses to keep it as is.
	 */
	private String scannedCode;
	/**
	 * Set by every path that ends in gotoLeadPage, either to an existing lead, a newly created one
	 * or a remote result, because gotoLeadPage reads its scan code.
	 */
	private Lead scannedLead;

	private List<Lead> recentLeadsList;
	/**
	 * Cards added to the scroll layout by DisplayRecentLeadCardView, kept so the next refresh can
	 * remove them before adding new ones.
	 */
	private List<View> recentLeadCardViews;
	/**
	 * Filled by areUnsynchedLeads with every event that has unsynced leads, and read by
	 * showUnsynchedLeadsDialog to build the event name list.
	 */
	private List<Event> unsynchedEventList;

	/**
	 * Fires on each tick of the repeating database check timer and asks the server for the version
	 * without any toast or dialog.
	 */
	private ActivityTimer.ActivityTimerListener dbCheckTimerListener = new ActivityTimer.ActivityTimerListener() {
		@Override
		public void OnTimerTick(Activity currentActivity, ActivityTimer activityTimer) {
			isDatabaseUpdated();
		}
	};

	/**
	 * One-shot listener that tells the user a newer database exists. It stops its own timer first,
	 * then posts a notification whose tap opens LaunchActivity with the event name under
	 * INTENT_DB_UPDATE.
	 */
	private ActivityTimer.ActivityTimerListener dbNotificationTimerListener = new ActivityTimer.ActivityTimerListener() {
		@Override
		public void OnTimerTick(Activity currentActivity, ActivityTimer activityTimer) {
			dbNotificationTimer.stop();
			try {
				Intent intent = new Intent(currentActivity, LaunchActivity.class);
				intent.putExtra(INTENT_DB_UPDATE, getEvent().getName());
				// FLAG_UPDATE_CURRENT makes a PendingIntent that already exists take this intent's
				// extras, so the notification always carries the current event name.
				PendingIntent pendingIntent = PendingIntent.getActivity(currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getCurrentActivity());
				notificationBuilder.setColor(ContextCompat.getColor(getCurrentActivity(), R.color.ColorActionBar));
				notificationBuilder.setSmallIcon(R.drawable.ic_notification);
				notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
				notificationBuilder.setContentTitle(currentActivity.getString(R.string.notification_title_db_update));
				notificationBuilder.setContentText(currentActivity.getString(R.string.notification_msg_db_update, currentEvent.getName()));
				notificationBuilder.setAutoCancel(true);
				notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
				notificationBuilder.setContentIntent(pendingIntent);
				NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
				// A fixed notification ID means a later update notice replaces an earlier one
				// instead of stacking.
				notificationManager.notify(99, notificationBuilder.build());
			} catch (Exception e) {
				//Ignore notification
			}
		}
	};

	/**
	 * Callback for the user-visible check started by LookForDatabaseUpdates: a higher server
	 * version opens the update dialog, an equal or lower one only shows an up-to-date toast.
	 */
	private GetDatabaseVersionTask.Callback lookForDatabaseUpdatesCallback = new GetDatabaseVersionTask.Callback() {
		@Override
		public void onSuccess(int serverVersion) {
			// Example: a local version 4 and a server version 5 open the dialog with "4" and "5";
			// a server version of 4 gives the toast.
			if (serverVersion > currentEvent.getDbVersion()) {
				try {
					showUpdatedDatabaseFileDialog(currentEvent.getDbVersion(), serverVersion);
				} catch (Exception e) {
					//ignore this
				}
			} else {
				Toast.makeText(getCurrentActivity(), getString(R.string.toast_db_up_to_date), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError(Exception e) {
			Toast.makeText(getCurrentActivity(), getString(R.string.toast_db_version_check_error), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Callback for the silent check. When the server is ahead it does not alert at once but arms a
	 * one-shot timer that runs dbNotificationTimerListener; errors are dropped so background
	 * checks never interrupt the user.
	 */
	private GetDatabaseVersionTask.Callback isDatabaseUpdatedCallback = new GetDatabaseVersionTask.Callback() {
		@Override
		public void onSuccess(int serverVersion) {
			if (serverVersion > currentEvent.getDbVersion()) {
				// Reuses the existing timer and stops it before re-arming, so repeated ticks that
				// each find a newer version do not pile up running timers.
				if (dbNotificationTimer == null) {
					dbNotificationTimer = new ActivityTimer();
				} else {
					dbNotificationTimer.stop();
				}
				dbNotificationTimer.setEventToken(currentEvent.getToken());
				dbNotificationTimer.setFireOnlyOnce(true);
				dbNotificationTimer.setActivity(getCurrentActivity());
				dbNotificationTimer.setActionListener(dbNotificationTimerListener);
				dbNotificationTimer.start();
			}
		}

		@Override
		public void onError(Exception e) {
			//do nothing here
		}
	};

	/**
	 * "Yes" handler of the unsynced leads dialog. Tags go first; when there are none, unsynced
	 * leads are sent directly, and when there are neither, nothing starts.
	 */
	private DialogInterface.OnClickListener sendUnsynchedLeadsOnClickListener = new DialogInterface.OnClickListener()  {
		public void onClick(DialogInterface dialog, int id) {
			List<Tag> unsyncedTags = dataBaseManager.getUnsyncedTags();
			if (unsyncedTags.size() > 0) {
				new ExportTagsTask(getCurrentActivity(), dataBaseManager, unsyncedTags, exportTagsTaskCallback, true)
						.execute(getUniqueDeviceId(), dataBaseToken);
			} else {
				List<Lead> leadsList = dataBaseManager.selectUnsyncedLeads();
				if (leadsList.size() > 0) {
					new SyncLeadsTask(getCurrentActivity(), dataBaseManager, additionalDataBaseHelper, leadsList, syncLeadsTaskCallback, true)
							.execute(getUniqueDeviceId(), dataBaseToken, dataBaseManager.getDbKey());
				}
			}
		}
	};

	/**
	 * Runs after tags are exported and continues the chain with the unsynced leads. With no leads
	 * left, or on a failed export, it only redraws the sync status.
	 */
	private ExportTagsTask.Callback exportTagsTaskCallback = new ExportTagsTask.Callback() {
		@Override
		public void onSuccess(List<Tag> tags) {
			List<Lead> leadsList = dataBaseManager.selectUnsyncedLeads();
			if (leadsList.size() > 0) {
				new SyncLeadsTask(getCurrentActivity(), dataBaseManager, additionalDataBaseHelper, leadsList, syncLeadsTaskCallback, false)
						.execute(getUniqueDeviceId(), dataBaseToken, dataBaseManager.getDbKey());
			} else {
				DisplayRecentLeadsStatus();
			}
		}

		@Override
		public void onError(Exception e) {
			DisplayRecentLeadsStatus();
		}
	};

	/**
	 * Both outcomes redraw the status line, which also hides the progress bar that
	 * DisplaySyncingLeads showed.
	 */
	private SyncLeadsTask.Callback syncLeadsTaskCallback = new SyncLeadsTask.Callback() {
		@Override
		public void onSuccess() {
			DisplayRecentLeadsStatus();
		}

		@Override
		public void onError(Exception e) {
			DisplayRecentLeadsStatus();
		}
	};

	/**
	 * Copies the task's result into a fresh list so each load replaces recentLeadsList rather than
	 * adding to it, then rebuilds the cards.
	 */
	private GetRecentLeadsTask.Callback getRecentLeadsTaskCallback =  new GetRecentLeadsTask.Callback() {
		@Override
		public void onSuccess(List<Lead> recentLeads) {
			recentLeadsList = new ArrayList<Lead>();
			if (recentLeads.size() > 0) {
				for (Lead lead : recentLeads) {
					recentLeadsList.add(lead);
				}
			}
			DisplayRecentLeads();
		}
	};

	/**
	 * Opens manual entry with the next lead number, which is the current lead count plus one.
	 */
	private DialogInterface.OnClickListener manualLeadOnClickListener = new DialogInterface.OnClickListener()  {
		public void onClick(DialogInterface dialog, int id) {
			ActivityNavigator.gotoManualLeadActivity(EventPageActivity.this, dataBaseToken, dataBaseManager.getLeadsCount() + 1);
			dialog.dismiss();
		}
	};

	/**
	 * Starts a full database download for this event. retryCount is reset so the four-attempt
	 * budget in getDataBaseTaskCallback starts again from zero for each download the user asks
	 * for.
	 */
	private DialogInterface.OnClickListener getDbOnClickListener = new DialogInterface.OnClickListener()  {
		public void onClick(DialogInterface dialog, int id) {
			retryCount = 0;
			new GetDataBaseTask(EventPageActivity.this, dataBaseManager, getCurrentKey(), getDataBaseTaskCallback,
					additionalDataBaseHelper.getEventDBVersion(dataBaseToken), true, true)
					.execute(getUniqueDeviceId(), dataBaseToken, getEvent().getName());
			dialog.dismiss();
		}
	};

	/**
	 * Closes the screen; used where the event cannot be used without a database or a working
	 * server.
	 */
	private DialogInterface.OnClickListener exitActivityOnClickListener = new DialogInterface.OnClickListener()  {
		public void onClick(DialogInterface dialog, int id) {
			finish();
			dialog.dismiss();
		}
	};

	/**
	 * Stores the logo's link URL when the task returns one. After a successful image it clears the
	 * reload flag both in memory and in storage, so later visits load the cached file in initViews
	 * instead of downloading again.
	 */
	private EventLogoDownloaderTask.Callback eventLogoDownloaderTaskCallback = new EventLogoDownloaderTask.Callback() {
		@Override
		public void onSuccess(ETApplication.BitmapHelper bitmap) {
			String url = bitmap.getUrl();
			if (url != null) {
				saveEventImageURL(url);
			}
			Bitmap image = bitmap.getBitmap();
			if (image != null) {
				updateView(View.GONE, View.VISIBLE, image);
				// Disable image reload
				currentEvent.setReloadImage(false);
				updateReloadImage(dataBaseToken, false);
			} else {
				// No bitmap in the result is treated like an error: the "no logo" text is shown
				// and the image hidden.
				updateView(View.VISIBLE, View.GONE, null);
			}
		}

		@Override
		public void onError(Exception e) {
			updateView(View.VISIBLE, View.GONE, null);
		}
	};

	private GetDataBaseTask.Callback getDataBaseTaskCallback = new GetDataBaseTask.Callback() {

		@Override
		public void onCancel() {}

		@Override
		public void onProgressMaxSize(int maxSize) {}

		@Override
		public void onMessageUpdate(String message) {}

		@Override
		public void onUpdateProgress(int progress) {}

		// After a download the database manager is obtained again for the new file, and settings
		// and registration are rebuilt from it before updateEventInfo refreshes the screen. A
		// DataBaseException leaves the previous objects in place.
		@Override
		public void onSuccess(int newVersion) {
			try {
				dataBaseManager = ((ETApplication) getApplication()).getDBManager(dataBaseToken, getCurrentKey());
				eventSettings = new EventSettings(dataBaseManager);
				registrationInfo = new Registration(dataBaseManager);
				updateEventInfo(newVersion);
			} catch (DataBaseException e) {
			}
		}

		@Override
		public void onError(Exception e) {
			LoggerFactory.obtainLogger(getTag()).d("onError# started");
			// Only a ServerAccessException carries a status code. Any other exception takes the
			// general connection error path, which closes the screen when dismissed.
			if (e instanceof ServerAccessException)
			{
				int errorCode = ((ServerAccessException) e).getErrorCode();
				switch (errorCode) {
					// Each 202 answer increments retryCount. Counts 1 to 3 schedule another
					// download through TimerTimeout after RETRY_WAIT_TIME, and count 4 gives up
					// with an alert that closes the screen.
					case SERVER_ERROR_CODE_202:
						retryCount++;
						if (retryCount > 3) {
							MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_server_unavailable),
									getString(R.string.alert_msg_db_not_prepared), -1, 1,
									getString(R.string.button_ok), "", exitActivityOnClickListener, null);
						} else {
							retryTimer = new Timer(true);
							retryTimer.schedule(new TimerTimeout(), RETRY_WAIT_TIME);
							showRetryingProgress();
						}
						break;
					case SERVER_ERROR_CODE_403:
						MiscUtils.AlertModule(getCurrentActivity(), "",
								getString(R.string.alert_msg_app_version_invalid), -1, 1,
								getString(R.string.button_ok), "", exitActivityOnClickListener, null);
						break;
					// 405 and 406 show an alert with no click handler, so the user stays on this
					// screen with the current database, unlike 202, 403, 204 and the default case,
					// which exit.
					case SERVER_ERROR_CODE_405:
						MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_db_re_sync_error),
								getString(R.string.alert_msg_db_re_sync_error), -1, 1,
								getString(R.string.button_ok), "", null, null);
						break;
					case SERVER_ERROR_CODE_406:
						MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_db_sync_error),
								getString(R.string.alert_msg_db_sync_error), -1, 1,
								getString(R.string.button_ok), "", null, null);
						break;
					case SERVER_ERROR_CODE_204:
						MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_db_none),
								getString(R.string.alert_msg_db_none), -1, 1,
								getString(R.string.button_ok), "", exitActivityOnClickListener, null);
						break;
					default:
						MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_connection_error_general),
								getString(R.string.alert_msg_connection_error_general), -1, 1,
								getString(R.string.button_ok), "", exitActivityOnClickListener, null);
						break;
				}
			} else {
				MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_connection_error_general),
						getString(R.string.alert_msg_connection_error_general), -1, 1,
						getString(R.string.button_ok), "", exitActivityOnClickListener, null);
			}
		}
	};

	/**
	 * "Keep as is" handler: stores scannedCode as a lead with only its badge ID fields filled and
	 * opens it.
	 */
	private DialogInterface.OnClickListener idKeepAsIsOnClickListener = new DialogInterface.OnClickListener()  {
		public void onClick(DialogInterface dialog, int id) {
			LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "ScanCode being save AsIs");
			createLead(scannedCode);
			gotoLeadPage();
			dialog.dismiss();
		}
	};

	/**
	 * Handles the remote attendee lookup started by getLeadRemotely; the badge priority setting
	 * decides which fallbacks run when the server does not return a lead.
	 */
	private GetRemoteLeadTask.Callback getRemoteLeadCallback = new GetRemoteLeadTask.Callback() {
		@Override
		public void onError(String scanData, int errorCode) {
			switch (errorCode) {
				// Code 100: the raw scan data becomes the ID. For the server-first and
				// favour-server priorities the local attendee table is tried before offering to
				// keep the ID as is.
				case 100:
					// Look the attendee up in the local DB, otherwise display "id not found..."
					scannedCode = scanData;
					if (eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_SERVER_FIRST || eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_FAVOUR_SERVER_NO_BARCODE) {
						Lead lead = dataBaseManager.getAttendeeById(scannedCode);
						if (lead != null) {
							LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Looked up lead in local DB, scanCode: " + scannedCode);
							createLead(lead);
							gotoLeadPage();
							return;
						}
					}
					LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "ID not found, scanCode: " + scannedCode);
					MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_id_not_found),
							getString(R.string.alert_msg_id_not_found, scannedCode), -1, 2,
							getString(R.string.button_keep_as_is), getString(R.string.button_reenter), idKeepAsIsOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_403:
					LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Device ID/Token not found on server");
					MiscUtils.AlertModule(getCurrentActivity(), "",
							getString(R.string.alert_msg_lookup_scan_error), -1, 1,
							getString(R.string.button_ok), "", null, null);
					break;
				// Code 101: the ID is extracted from the scan data again with the event's parsing
				// rules and stripped of leading zeros before the same local lookup is tried.
				case 101:
					scannedCode = MiscUtils.leadIDFromScanData(scanData, eventSettings.getDelimiter(),
							eventSettings.getIdField(), eventSettings.getStartChar(), eventSettings.getEndChar(),
							eventSettings.getIgnoreChars(), eventSettings.getIdNumericOnly(), dataBaseManager);
					String trimmedCode = MiscUtils.trimLeadingZeros(scannedCode);
					if (eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_SERVER_FIRST || eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_FAVOUR_SERVER_NO_BARCODE) {
						Lead lead = dataBaseManager.getAttendeeById(trimmedCode);
						if (lead != null) {
							LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Looked up lead in local DB, scanCode: " + trimmedCode);
							createLead(lead);
							gotoLeadPage();
							return;
						}
					}
					// Only server-first and local-first keep the full barcode fields. Every other
					// priority that reaches here asks the user to keep the bare ID or re-enter it.
					if (eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_SERVER_FIRST || eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_LOCAL_FIRST) {
						LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Store lead from Barcode data");
						createLead(trimmedCode, scanData);
						gotoLeadPage();
					} else {
						LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "ID not found, scanCode: " + trimmedCode);
						MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_id_not_found),
								getString(R.string.alert_msg_id_not_found, trimmedCode), -1, 2,
								getString(R.string.button_keep_as_is), getString(R.string.button_reenter), idKeepAsIsOnClickListener, null);
					}
					break;
				default:
					MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_connection_error_general),
							getString(R.string.alert_msg_connection_error_general), -1, 1,
							getString(R.string.button_ok), "", null, null);
					break;
			}
		}

		@Override
		public void onSuccess(Lead data) {
			LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Looked up lead in remote DB, response: " + data);
			scannedLead = data;
			gotoLeadPage();
		}
	};

	/**
	 * Silent version check, skipped without network; its result is handled by
	 * isDatabaseUpdatedCallback.
	 */
	private void isDatabaseUpdated() {
		if (NetworkHelper.isNetworkReachable(this)) {
			new GetDatabaseVersionTask(this, isDatabaseUpdatedCallback).execute(getUniqueDeviceId(), dataBaseToken);
		}
	}

	/**
	 * Version check the user can see: a toast says the check has started, and
	 * lookForDatabaseUpdatesCallback reports the outcome. Nothing happens, not even the toast,
	 * without network.
	 */
	private void LookForDatabaseUpdates() {
		if (NetworkHelper.isNetworkReachable(this)) {
			Toast.makeText(this, getString(R.string.toast_db_looking_for_updates), Toast.LENGTH_LONG).show();
			new GetDatabaseVersionTask(this, lookForDatabaseUpdatesCallback).execute(getUniqueDeviceId(), dataBaseToken);
		}
	}

	/**
	 * Empties the recent-ID ring used by CheckConsecutiveSearchLead. Zero marks a free slot there,
	 * so clearing to zero also disables the run check until five new IDs are stored.
	 */
	private void ResetFindCodes()
	{
		findCodesIndex = 0;
		findCodesLastIndex = 0;
		findCodesLastFailed = 0;
		for (int i = 0; i < findCodes.length; i++) {
			findCodes[i] = 0;
		}
	}

	/**
	 * True once the per-event failure count stored by LookupBadgeId is above 3, that is after the
	 * fourth rejected sequential ID for this event name. A missing key reads as 0.
	 */
	private boolean CheckLeadSearchLockedOut()
	{
		boolean result = false;

		SharedPreferences sp = getSharedPreferences("dranetra_preferences", Context.MODE_PRIVATE);
		int count = sp.getInt(String.format("%s%s", "consecutive_lead_id_count_", currentEvent.getName()), 0);
		if (count > 3)
		{
			result = true;
		}

		return result;
	}

	/**
	 * Returns false when the entered ID continues a run of five consecutive numbers stored in
	 * findCodes, in either direction. Returns true for every other ID, including any ID that does
	 * not parse as an int. Example: if the last five IDs stored are 101, 102, 103, 104, 105, then
	 * entering 106 returns false. If they are 105, 104, 103, 102, 101, then entering 100 returns
	 * false.
	 */
	private boolean CheckConsecutiveSearchLead(String scanCode)
	{
		boolean result = true;

		try {
			// A non-numeric ID throws here and falls to the catch, so it is accepted without being
			// stored in findCodes.
			int id = Integer.parseInt(scanCode);
			boolean findCodeMatch = false;

			// The run is read from the five most recently stored entries, oldest first: findCodes
			// is read round from findCodesIndex, the slot written next, so it must hold at least
			// five elements. A zero slot counts as empty, and the check is skipped until all five
			// are filled.
			int[] recent = new int[findCodes.length];
			for (int i = 0; i < findCodes.length; i++) {
				recent[i] = findCodes[(findCodesIndex + i) % findCodes.length];
			}
			if (recent[recent.length-5] > 0 &&
            	recent[recent.length-4] > 0 &&
				recent[recent.length-3] > 0 &&
				recent[recent.length-2] > 0 &&
				recent[recent.length-1] > 0)
			{
				// Ascending check. With recent ending 101, 102, 103, 104, 105, each neighbour
				// differs by exactly one, so 106 matches; 107 or a gap anywhere in the five does
				// not.
				if  (id == recent[recent.length-1] + 1 &&
					 recent[recent.length-1] == recent[recent.length-2] + 1 &&
					 recent[recent.length-2] == recent[recent.length-3] + 1 &&
					 recent[recent.length-3] == recent[recent.length-4] + 1 &&
					 recent[recent.length-4] == recent[recent.length-5] + 1)
				{
					// A rejected ID is not stored, so entering it again is compared with the same
					// five entries and rejected again.
					findCodesLastFailed = id;
					findCodeMatch = true;
					result = false;
				}
				else if (id == recent[recent.length-1] - 1 &&
						 recent[recent.length-1] == recent[recent.length-2] - 1 &&
						 recent[recent.length-2] == recent[recent.length-3] - 1 &&
						 recent[recent.length-3] == recent[recent.length-4] - 1 &&
						 recent[recent.length-4] == recent[recent.length-5] - 1)
				{
					findCodesLastFailed = id;
					findCodeMatch = true;
					result = false;
				}
			}

			// Remember the code unless it continues a sequence or repeats the last one
			if (!findCodeMatch && id != findCodes[findCodesLastIndex])
			{
				findCodes[findCodesIndex] = id;
				findCodesLastIndex = findCodesIndex;
				// findCodesLastIndex keeps the slot just written, which is the slot the repeat
				// test above reads next time; findCodesIndex moves on and wraps to 0 at the end of
				// the array.
				findCodesIndex++;
				if (findCodesIndex >= findCodes.length)
					findCodesIndex = 0;
			}
		}
		catch (Exception ex)
		{
			result = true;
		}

		return result;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
		// The layout is set after super.onCreate and before initActionBar and initViews, which
		// look up views by ID.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_page_activity);

		alreadyResumed = false;

		initActionBar();
		initViews();

		// Without a current event nothing below runs; the screen shows only the views set up
		// above.
		if (currentEvent != null) {
			LoggerFactory.obtainLogger(TAG).appendLog(this, "Entered Event; event: " + currentEvent.toString());
			// Settings and registration depend on an open database. When the manager is still null
			// here, onResume opens it and builds them later.
			if (dataBaseManager != null) {
				eventSettings = new EventSettings(dataBaseManager);
				registrationInfo = new Registration(dataBaseManager);
			}

			// Runs only when the event differs from lastEventToken. It publishes event and device
			// details through MiscUtils, restarts the repeating version check, runs one check now
			// and clears the typed-ID history so runs from another event do not count.
			if ((lastEventToken == null) || (!lastEventToken.equals(currentEvent.getToken()))) {
				lastEventToken = currentEvent.getToken();
				MiscUtils.SetEventToken(currentEvent.getToken());
				MiscUtils.SetEventName(currentEvent.getName());
				MiscUtils.SetDeviceNickname(additionalDataBaseHelper.getDeviceNickname(currentEvent.getToken()));
				MiscUtils.SetDeviceID(getUniqueDeviceId());
				// Without the show's database there is no registration to read the flag from.
				MiscUtils.SetConsignmentExhibitor(registrationInfo != null && registrationInfo.isConsignmentExhibitor());
				if (dbCheckTimer == null) {
					dbCheckTimer = new ActivityTimer();
				} else {
					dbCheckTimer.stop();
				}
				dbCheckTimer.setEventToken(currentEvent.getToken());
				dbCheckTimer.setFireOnlyOnce(false);
				dbCheckTimer.setActivity(this);
				dbCheckTimer.setActionListener(dbCheckTimerListener);
				// Delay and period are both the long timeout, so the timer's first tick comes
				// three hours after start-up and repeats every three hours after that.
				dbCheckTimer.setDelay(DB_CHECK_TIMEOUT_LONG_MILLIS);
				dbCheckTimer.setPeriod(DB_CHECK_TIMEOUT_LONG_MILLIS);
				dbCheckTimer.start();
				isDatabaseUpdated();
				ResetFindCodes();
			}

			// A download older than a fixed cutoff time, or a database that fails its validity
			// check, leads to the re-download dialog, but only when the network is reachable,
			// because the fix needs a download.
			if (dataBaseManager != null) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.MONTH, Calendar.DECEMBER);
				cal.set(Calendar.DAY_OF_MONTH, 20);
				cal.set(Calendar.YEAR, 2013);
				cal.set(Calendar.HOUR, 12);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
                Date minAllowableTime = cal.getTime();
				Date eventDownload = additionalDataBaseHelper.getEventDownloadTime(dataBaseToken);

				if ((eventDownload.before(minAllowableTime)) || (!dataBaseManager.isDatabaseValid())) {
					if (NetworkHelper.isNetworkReachable(this)) {
						showCorruptedDatabaseFileDialog();
					}
				}
			}

			Intent thisIntent = getIntent();
			// At most one of these extras is acted on, in this order: database update check,
			// direct scan, then the event-list error alert.
			if (thisIntent.getBooleanExtra(INTENT_DB_UPDATE, false))
				LookForDatabaseUpdates();
			else if (thisIntent.getBooleanExtra(INTENT_SCAN_BADGE, false))
			{
				// Guard against unpermitted scans
				if (verifyScanningPermitted()) {
					ActivityNavigator.gotoScanActivity(getCurrentActivity(),
							eventSettings.getSymbologyCode39Enabled(), eventSettings.getSymbologyCode128Enabled(),
							eventSettings.getSymbologyDatamatrixEnabled(), eventSettings.getSymbologyAztecEnabled(),
							eventSettings.getSymbologyPDF417Enabled(), eventSettings.getSymbologyQREnabled());
				}
			} else if (thisIntent.getBooleanExtra(INTENT_REMOTE_EVENT_LIST_ERROR, false)) {
				MiscUtils.AlertModule(this, getString(R.string.alert_title_server_unavailable),
						getString(R.string.alert_msg_server_unavailable), -1, 1,
						getString(R.string.button_ok), "", null, null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Unchecks every drawer row so none is shown as selected when the user comes back from a
		// screen the drawer opened.
		for (int i=0; i<mDrawerList.getCount(); i++) {
			mDrawerList.setItemChecked(i, false);
		}

        Intent thisIntent = getIntent();
        if (thisIntent.getBooleanExtra(INTENT_IS_NEW_EVENT, false))
            LoggerFactory.obtainLogger(TAG).appendLog(this, "New event");

        // Opens the database when onCreate could not. On failure the stored version is kept in
        // version, a missing file leads to the download dialog, and the method returns early so no
        // recent leads are loaded without a database.
        if (dataBaseManager == null) {
            try {
                dataBaseManager = ((ETApplication) getApplication()).getDBManager(dataBaseToken, getCurrentKey());
                eventSettings = new EventSettings(dataBaseManager);
				registrationInfo = new Registration(dataBaseManager);

            } catch (DataBaseException e) {
                version = additionalDataBaseHelper.getEventDBVersion(dataBaseToken);
                if (e.getType() == DataBaseException.Type.FILE_NOT_FOUND) {
					showDownloadDatabaseFileDialog();
				}
				return;
            }
        }

        if (eventSettings == null) {
            eventSettings = new EventSettings(dataBaseManager);
        }

        if (registrationInfo == null) {
            registrationInfo = new Registration(dataBaseManager);
        }

		// Fills the MiscUtils values again if any of device ID, event name or event token is
		// missing.
		if ((MiscUtils.GetDeviceID() == null) || (MiscUtils.GetEventName() == null) || (MiscUtils.GetEventToken() == null)) {
			MiscUtils.SetEventToken(currentEvent.getToken());
			MiscUtils.SetEventName(currentEvent.getName());
			MiscUtils.SetDeviceNickname(additionalDataBaseHelper.getDeviceNickname(currentEvent.getToken()));
			MiscUtils.SetDeviceID(getUniqueDeviceId());
			MiscUtils.SetConsignmentExhibitor(registrationInfo.isConsignmentExhibitor());
		}

        // Reloads the recent leads each time the screen resumes, so leads added on other screens
        // appear; the callback rebuilds the cards.
        new GetRecentLeadsTask(dataBaseManager, RECENT_LEADS_LIMIT, getRecentLeadsTaskCallback).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns true only when the camera permission is already granted. Otherwise it asks for it,
	 * with an explanation dialog first when Android says one should be shown, and returns false;
	 * the scan then starts from onRequestPermissionsResult if the user grants it.
	 */
	private boolean CheckCameraPermission() {
		boolean result = false;

		int hasCameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);

		if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
				AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
				alertBox.setCancelable(false);
				alertBox.setMessage(getCurrentActivity().getString(R.string.alert_msg_camera_permission_required));
				alertBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.CAMERA},
								CAMERA_PERMISSION_REQUEST_CODE);
					}
				});

				// Cancel only closes the dialog, so the scan is not started and no request is
				// made.
				alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				alertBox.show();
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
						CAMERA_PERMISSION_REQUEST_CODE);
			}
		}
		else {
			result = true;
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CAMERA_PERMISSION_REQUEST_CODE: {
				// grantResults can be empty when the request is cancelled, so its length is
				// checked before the first entry is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ActivityNavigator.gotoScanActivity(getCurrentActivity(),
							eventSettings.getSymbologyCode39Enabled(), eventSettings.getSymbologyCode128Enabled(),
							eventSettings.getSymbologyDatamatrixEnabled(), eventSettings.getSymbologyAztecEnabled(),
							eventSettings.getSymbologyPDF417Enabled(), eventSettings.getSymbologyQREnabled());
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Works only with network. It marks events whose start and end dates are both before today as
	 * past, and offers to sync when every event except the one with the fixed default name is past
	 * and at least one event has unsynced leads.
	 */
	private void areUnsynchedLeads() {
        List<Lead> leadsList = new ArrayList<Lead>();
        if (NetworkHelper.isNetworkReachable(this)) {
            List<Event> eventsList = getEventList();
            Date day = new Date(System.currentTimeMillis());
            long startDay = DateUtils.startOfDay(day).getTime();
            long endDay = DateUtils.endOfDay(day).getTime();

            //Check to see if events that need to be set to past
            for (Event event : eventsList) {
                // Example: an event that ended yesterday has both dates before the start of today
                // and becomes PAST; one that ends today keeps its type. The change is made on the
                // listed Event objects only.
                if ((event.getStartDate().getTime() < startDay) &&
                        (event.getEndDate().getTime() < startDay)) {
                    event.setType(Event.Type.PAST);
                }
            }

            boolean eventsPast = true;
            for (Event event : eventsList) {
                if ((event.getType() != Event.Type.PAST) && (!event.getName().equals("My Show"))) {
                    eventsPast = false;
                    break;
                }
            }

            if (eventsPast) {
                //Check to see if any of the events have unsyned leads
                unsynchedEventList = new ArrayList<Event>();
                for (Event event : eventsList) {
                    try {
                        // Each event's own database is opened with its token and key; an event
                        // whose database cannot be opened is skipped rather than stopping the
                        // loop.
                        leadsList = ((ETApplication)getApplication()).getDBManager(event.getToken(), event.getKey()).selectUnsyncedLeads();
						if ((leadsList != null) && (leadsList.size() > 0)) {
							unsynchedEventList.add(event);
						}
                    } catch (DataBaseException e) {
                        //do nothing here
                    }
                }

                if (unsynchedEventList.size() > 0) {
                   showUnsynchedLeadsDialog();
                }
            }
        }
	}

	/**
	 * Joins the event names with ", " for the dialog message; for events A and B it builds "A, B".
	 */
	private void showUnsynchedLeadsDialog() {
		String unsyncedEvents = "";
		for (Event event : unsynchedEventList) {
			if (unsyncedEvents.equals("")) {
				unsyncedEvents += event.getName();
			} else {
				unsyncedEvents += ", " + event.getName();
			}
		}
		MiscUtils.AlertModule(this, getString(R.string.alert_title_unsynched_leads),
				getString(R.string.alert_msg_unsynched_leads, unsyncedEvents), -1, 2,
				getString(R.string.button_yes), getString(R.string.button_no), sendUnsynchedLeadsOnClickListener, null);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.event_page_activity, menu);
		// Kept so the menu can be reached later; the drawer toggle calls
		// supportInvalidateOptionsMenu when the drawer opens or closes.
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		int itemId = item.getItemId();
		// Handle action buttons
		switch(itemId) {
			case R.id.action_manual_lead:
				// The next lead number passed to manual entry is the current lead count plus one.
				ActivityNavigator.gotoManualLeadActivity(getCurrentActivity(), dataBaseToken, dataBaseManager.getLeadsCount() + 1);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void initActionBar() {
		// The order of this list sets the row positions handled by DrawerItemOnClickListener:
		// headers at 0 and 5, items at 1 to 4 and 6 to 11. Adding or moving a row means changing
		// those position checks as well.
		mDrawerMenuItemList = new ArrayList<>();
		mDrawerMenuItemList.add(new DrawerMenuItem(getString(R.string.nav_drawer_header_navigation)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_new_dark, getString(R.string.nav_drawer_item_new_event)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_storage, getString(R.string.nav_drawer_item_all_shows)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_send_now, getString(R.string.nav_drawer_item_current_show)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_about, getString(R.string.nav_drawer_item_about)));
		mDrawerMenuItemList.add(new DrawerMenuItem(getString(R.string.nav_drawer_header_show_options)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_search_dark, getString(R.string.nav_drawer_item_search)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_email_dark, getString(R.string.nav_drawer_item_email_leads)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_labels_dark, getString(R.string.nav_drawer_item_edit_qualifiers)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_help_dark, getString(R.string.nav_drawer_item_edit_survey)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_import_export_dark, getString(R.string.nav_drawer_item_sync)));
		mDrawerMenuItemList.add(new DrawerMenuItem(R.drawable.ic_action_settings_dark, getString(R.string.nav_drawer_item_settings)));
		DrawerMenuItemAdapter adapter = new DrawerMenuItemAdapter(this, mDrawerMenuItemList);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.event_page_drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.event_page_left_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_light, GravityCompat.START);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemOnClickListener());

		// enable ActionBar app icon to behave as action to toggle nav drawer
		settings = getSharedPreferences("dranetra_preferences", Context.MODE_PRIVATE);
		offlineMode = settings.getBoolean("offline_mode", false);

		// The title is "Event" when no event is loaded; in offline mode the event name gets an
		// offline suffix.
		String title = "Event";
		if (currentEvent != null) {
			if (offlineMode) {
				title = currentEvent.getName() + " (Offline Mode)";
			} else {
				title = currentEvent.getName();
			}
		}
		getSupportActionBar().setTitle(title);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.string.drawer_open_cd,
				R.string.drawer_closed_cd
		) {
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Maps drawer row positions to screens. The header rows 0 and 5 do nothing, and row 3, the
	 * current show, only clears its checked state because this screen is already showing it.
	 */
	private class DrawerItemOnClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			mDrawerLayout.closeDrawer(mDrawerList);
			if (position == 1) {
				ActivityNavigator.gotoJoinShowActivity(getCurrentActivity(), true, dataBaseToken);
			} else if (position == 2) {
				ActivityNavigator.gotoHomeActivity(getCurrentActivity(), dataBaseToken);
			} else if (position == 3) {
				mDrawerList.setItemChecked(position, false);
			} else if (position == 4) {
				ActivityNavigator.gotoAboutActivity(getCurrentActivity(), true, dataBaseToken);
			} else if (position == 6) {
				ActivityNavigator.gotoSearchLeadsActivity(getCurrentActivity(), dataBaseToken);
			} else if (position == 7) {
				// Emails the leads of the current event using the open database manager.
				EmailLeads(currentEvent, dataBaseManager);
			} else if (position == 8) {
				ActivityNavigator.gotoEditQualifiersActivity(getCurrentActivity(), dataBaseToken);
			} else if (position == 9) {
				ActivityNavigator.gotoEditSurveyActivity(getCurrentActivity(), dataBaseToken);
			} else if (position == 10) {
				ActivityNavigator.gotoSyncDatabaseActivity(getCurrentActivity(), dataBaseToken);
			} else if (position == 11) {
				ActivityNavigator.gotoShowSettingsActivity(getCurrentActivity(), dataBaseToken);
			}
		}
	}

	private void initViews() {
		eventPageLayout = (LinearLayout) findViewById(R.id.event_page_layout);
		syncButton = (Button) findViewById(R.id.event_page_sync_btn);
		searchFab = (FloatingActionButton) findViewById(R.id.event_page_search_fab);
		recentLeadsStatusLayout = (LinearLayout) findViewById(R.id.event_page_recent_leads_status_layout);
		recentLeadsStatusIcon = (ImageView) findViewById(R.id.event_page_recent_leads_status_icon);
		recentLeadsSyncProgressBar = (ProgressBar) findViewById(R.id.event_page_recent_leads_sync_progress_bar);
		recentLeadsStatusTextView = (TextView) findViewById(R.id.event_page_recent_leads_status_text);
		recentLeadsHintTextView = (TextView) findViewById(R.id.event_page_recent_leads_hint_text);
		recentLeadsSampleCardView = (LinearLayout) findViewById(R.id.event_page_recent_leads_cardview_sample);
		recentLeadsScrollViewLayout = (LinearLayout) findViewById(R.id.event_page_scrollview_layout);

		searchFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityNavigator.gotoSearchLeadsActivity(getCurrentActivity(), dataBaseToken);
			}
		});

		// Hidden at start; DisplayRecentLeadsStatus shows it only while unsynced leads exist.
		syncButton.setVisibility(View.GONE);
		syncButton.setOnClickListener(new View.OnClickListener() {
			// Puts the status line into its syncing state first, then runs the same
			// tags-then-leads chain as the unsynced leads dialog, whose callbacks restore the
			// status line.
			public void onClick(View view) {
				DisplaySyncingLeads();
				List<Tag> unsyncedTags = dataBaseManager.getUnsyncedTags();
				if (unsyncedTags.size() > 0) {
					new ExportTagsTask(getCurrentActivity(), dataBaseManager, unsyncedTags, exportTagsTaskCallback, false)
							.execute(getUniqueDeviceId(), dataBaseToken);
				} else {
					List<Lead> leadsList = dataBaseManager.selectUnsyncedLeads();
					if (leadsList.size() > 0) {
						new SyncLeadsTask(getCurrentActivity(), dataBaseManager, additionalDataBaseHelper, leadsList, syncLeadsTaskCallback, false)
								.execute(getUniqueDeviceId(), dataBaseToken, dataBaseManager.getDbKey());
					}
				}
			}
		});

		final Button scanBtn = (Button) findViewById(R.id.event_page_scan_btn);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Check to see if scanning is allowed or the camera permission is granted
				if (verifyScanningPermitted() && CheckCameraPermission()) {
					ActivityNavigator.gotoScanActivity(getCurrentActivity(),
							eventSettings.getSymbologyCode39Enabled(), eventSettings.getSymbologyCode128Enabled(),
							eventSettings.getSymbologyDatamatrixEnabled(), eventSettings.getSymbologyAztecEnabled(),
							eventSettings.getSymbologyPDF417Enabled(), eventSettings.getSymbologyQREnabled());
				}
			}
		});

		final Button lookupIdBtn = (Button) findViewById(R.id.event_page_lookup_id_btn);
		lookupIdBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (verifyScanningPermitted()) {
					LayoutInflater layoutInflater = LayoutInflater.from(getCurrentActivity());
					View badgeLookupView = layoutInflater.inflate(R.layout.badge_id_lookup_textbox, null);
					final EditText badgeIdText = (EditText) badgeLookupView.findViewById(R.id.badge_id);
					// When the event uses numeric-only IDs the field gets a number keyboard;
					// otherwise it takes free text.
					if (!eventSettings.getIdNumericOnly()) {
						badgeIdText.setInputType(InputType.TYPE_CLASS_TEXT);
					} else {
						badgeIdText.setInputType(InputType.TYPE_CLASS_NUMBER);
					}

					badgeIdText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View view, boolean b) {
							//When the dialog first opens focus should be on the Badge ID box and keyboard should pop up
							badgeIdText.post(new Runnable() {
								@Override
								public void run() {
									InputMethodManager mgr = (InputMethodManager) getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									mgr.showSoftInput(badgeIdText, InputMethodManager.SHOW_IMPLICIT);
								}
							});
						}
					});
					badgeIdText.requestFocus();

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getCurrentActivity());
					alertDialog.setTitle(R.string.alert_title_badge_id_lookup);
					alertDialog.setView(badgeLookupView);
					alertDialog.setPositiveButton(R.string.button_lookup, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							// Toggling the soft input on each button hides the keyboard that was
							// opened when the dialog appeared.
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
							dialog.dismiss();
							// The ID is trimmed, so an entry of only spaces reaches LookupBadgeId
							// as empty and leads to the manual lead offer.
							String badgeId = badgeIdText.getText().toString().trim();
							LookupBadgeId(badgeId);
						}
					});
					alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
		});

        eventLogoLayout = (FrameLayout)findViewById(R.id.event_page_logo_layout);
		final ProgressBar progress = (ProgressBar)findViewById(R.id.event_page_logo_progress);
		eventLogoTextView = (TextView)findViewById(R.id.event_page_no_logo);
        eventLogo = (ImageView)findViewById(R.id.event_page_contractor_logo);
		eventLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = getEventImageURL();
				LoggerFactory.obtainLogger(TAG).d("eventLogo.onClick# url = " + url);
				// Only a stored URL with more than the bare scheme prefix is opened; the VIEW
				// intent lets the system choose the app.
				if (url != null && !url.equals("http://")) {
					Intent urlIntent = new Intent("android.intent.action.VIEW");
					urlIntent.setData(Uri.parse(url));
					startActivity(urlIntent);
				}
			}
		});
        // The logo is downloaded only with network and while the event's reload flag is set;
        // otherwise the cached file named by the database token plus "1" is used, and the "no
        // logo" text is shown if it does not exist.
        if ((NetworkHelper.isNetworkReachable(this)) && (currentEvent.isReloadImage())) {
            EventLogoDownloaderTask task = new EventLogoDownloaderTask(this, progress, eventLogoDownloaderTaskCallback);
            task.execute(getUniqueDeviceId(), dataBaseToken, String.valueOf(1));
        } else {
            Bitmap logo = IOUtils.findEventImageOnFileSystem(this, dataBaseToken + String.valueOf(1));
            if (logo != null) {
				eventLogoTextView.setVisibility(View.GONE);
				int bitmapHeight = logo.getHeight();
				// The logo frame takes the bitmap's height in pixels plus 20 pixels of margin
				// above and below, matching updateView.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bitmapHeight);
				params.setMargins(0, 20, 0, 20);
				eventLogoLayout.setLayoutParams(params);
				eventLogo.setVisibility(View.VISIBLE);
				eventLogo.setImageDrawable(new BitmapDrawable(getCurrentActivity().getResources(), logo));
			} else {
				eventLogoTextView.setVisibility(View.VISIBLE);
				eventLogo.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * attempts is the number of tries left before lookup is locked, as computed in LookupBadgeId.
	 */
	private void showConsecutiveEnterLeadWarning(int attempts) {
		MiscUtils.AlertModule(this, getString(R.string.alert_title_consecutive_lead_search),
				getString(R.string.alert_msg_consecutive_lead_search, attempts), -1, 1,
				getString(R.string.button_ok), "", null, null);
	}

	private void showEnterLeadLockedOutWarning() {
		MiscUtils.AlertModule(this, getString(R.string.alert_title_invalid_lead_search),
				getString(R.string.alert_msg_invalid_lead_search), -1, 1,
				getString(R.string.button_ok), "", null, null);
	}

	/**
	 * For typed IDs scanData is an empty string; for badge scans it is the full decoded text,
	 * which the remote callback needs to rebuild a lead from the barcode.
	 */
	private void getLeadRemotely(String scanCode, String scanData) {
		new GetRemoteLeadTask(dataBaseManager, additionalDataBaseHelper, scanCode, scanData, getCurrentActivity(), getRemoteLeadCallback)
				.execute(getUniqueDeviceId(), dataBaseToken);
	}

    /**
     * Resizes the logo frame only when a bitmap is given; a null image still sets an empty
     * drawable, so the old logo is cleared.
     */
    private void updateView(int logoTextVisibility, int logoVisibility, Bitmap image) {
        if (eventLogoTextView != null) {
            eventLogoTextView.setVisibility(logoTextVisibility);
        }
        if (eventLogo != null) {
			if (image != null) {
				int bitmapHeight = image.getHeight();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bitmapHeight);
				params.setMargins(0, 20, 0, 20);
				eventLogoLayout.setLayoutParams(params);
			}
            eventLogo.setVisibility(logoVisibility);
            eventLogo.setImageDrawable(new BitmapDrawable(getCurrentActivity().getResources(), image));
        }
    }

	/**
	 * An empty ID offers a manual lead. Otherwise a locked-out event shows the lockout warning, a
	 * sequential run is counted as a failure, and any other ID goes to processEnteredScan.
	 */
	private void LookupBadgeId(String badgeId)
	{
		// Check for valid ID than send request to Process Entered Scan otherwise display Warning message.
		if (badgeId != null && !badgeId.isEmpty()) {
			if (!CheckLeadSearchLockedOut())
			{
				boolean validScan = CheckConsecutiveSearchLead(badgeId);

				if (validScan)
				{
					processEnteredScan(badgeId);
				}
				else
				{
					SharedPreferences sp = getSharedPreferences("dranetra_preferences", Context.MODE_PRIVATE);
					// The key is the prefix joined to the event name, the same key
					// CheckLeadSearchLockedOut reads.
					int count = sp.getInt(String.format("%s%s", "consecutive_lead_id_count_", currentEvent.getName()), 0);

					// Increase count; once it exceeds 3 the user is locked out of searching leads.
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt(String.format("%s%s", "consecutive_lead_id_count_", currentEvent.getName()), count + 1);
					editor.commit();

					// Traced from a stored count of 0: the warnings show 3, 2, 1 and 0 tries left
					// as the count goes to 1, 2, 3 and 4, and at 4 the next lookup is locked out.
					showConsecutiveEnterLeadWarning(3-count);
				}
			}
			else
			{
				showEnterLeadLockedOutWarning();
			}
		} else {
			MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_badge_id_not_entered),
					getString(R.string.alert_msg_badge_id_not_entered), -1, 2,
					getString(R.string.button_yes), getString(R.string.button_no), manualLeadOnClickListener, null);
		}
	}

	/**
	 * Cards from the previous load are removed first, so each refresh from onResume or
	 * updateEventInfo shows the current list once instead of adding copies.
	 */
	private void DisplayRecentLeadCardViews() {
		if (recentLeadCardViews != null) {
			for (View view : recentLeadCardViews) {
				recentLeadsScrollViewLayout.removeView(view);
			}
		}

		for (Lead lead : recentLeadsList) {
			DisplayRecentLeadCardView(lead);
		}
	}

	/**
	 * Inflates one card for a lead, wires its buttons and layouts to the lead page, qualifiers and
	 * note screens, and appends it to the scroll layout, keeping a reference for later removal.
	 */
	private void DisplayRecentLeadCardView(final Lead lead) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout cardView = (LinearLayout)layoutInflater.inflate(R.layout.lead_cardview_item, null);

		CardView leadViewCardView = (CardView)cardView.findViewById(R.id.lead_cardview_cardview);
		leadViewCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityNavigator.gotoLeadPageActivity(getCurrentActivity(), dataBaseToken, lead.getScanCode(), false);
			}
		});

		TextView leadTitleTextView = (TextView)cardView.findViewById(R.id.lead_cardview_text_lead_title);
		TextView leadTimeTextView = (TextView)cardView.findViewById(R.id.lead_cardview_text_lead_time);
		TextView leadBaseFieldsTextView = (TextView)cardView.findViewById(R.id.lead_cardview_text_lead_data);

		LinearLayout leadViewQualifiersLayout = (LinearLayout)cardView.findViewById(R.id.lead_cardview_layout_qualifiers);
		TextView leadViewQualifiersTextView = (TextView)cardView.findViewById(R.id.lead_cardview_text_qualifiers);
		LinearLayout leadViewNotesLayout = (LinearLayout)cardView.findViewById(R.id.lead_cardview_layout_notes);
		TextView leadViewNotesTextView = (TextView)cardView.findViewById(R.id.lead_cardview_text_notes);

		Button viewLeadCardViewBtn = (Button)cardView.findViewById(R.id.lead_cardview_btn_view_lead);
		Button viewQualifiersCardViewBtn = (Button)cardView.findViewById(R.id.lead_cardview_btn_view_qualifiers);
		Button viewNotesCardViewBtn = (Button)cardView.findViewById(R.id.lead_cardview_btn_view_notes);

		// An ID of -1 means the lead has no stored ID, so the card and the screens it opens use
		// the lead's count number instead.
		int leadID = lead.getId() != -1 ? lead.getId(): lead.getCount();
		leadTitleTextView.setText(String.format("Lead #%d", leadID));

		// The scan time is shown in the event's configured time zone rather than the device's.
		String dateTime = DateUtils.format(lead.getScanTimeStamp(), "MMM dd 'at' h:mm:ss a", eventSettings.getTimezone());
		leadTimeTextView.setText(dateTime);

		String baseViewFields = lead.getStringBaseViewFields(getString(R.string.layout_event_page_recent_leads_base_fields_empty), registrationInfo.isConsignmentExhibitor());
		leadBaseFieldsTextView.setText(baseViewFields);

		//Sets the qualifiers layout of CardView to GONE or VISIBLE depending on if there are qualifiers
		leadViewQualifiersLayout.setVisibility(View.GONE);
		if ((lead.getQualifiers() != null) && (lead.getQualifiers().size() > 0)) {
			viewQualifiersCardViewBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_labels_selected));
			leadViewQualifiersLayout.setVisibility(View.VISIBLE);

			// Creates On-Click listener on qualifiers layout to open Qualifiers Activity
			leadViewQualifiersLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "leadQualifiersLayoutClick");
					ActivityNavigator.gotoQualifiersActivity(getCurrentActivity(), dataBaseToken, lead.getScanCode(),
							lead.getId() != -1 ? lead.getId(): lead.getCount());
				}
			});

			// Lists the qualifier names separated by commas
			StringBuilder qualifiers = new StringBuilder();
			for (Tag tag : lead.getQualifiers()) {
				qualifiers.append(tag.getName()).append(", ");
			}
			// Each name is followed by ", ", so the last two characters are removed: tags A and B
			// build "A, B, " of length 6, shown as "A, B".
			if (qualifiers.length() > 2) {
				leadViewQualifiersTextView.setText(qualifiers.substring(0, qualifiers.length() - 2));
			} else {
				leadViewQualifiersTextView.setText(qualifiers.toString());
			}
		}

		//Sets the Notes layout of CardView to GONE or VISIBLE depending on if there is a note
		leadViewNotesLayout.setVisibility(View.GONE);
		if ((lead.getNote() != null) && (lead.getNote().length() > 0)) {
			viewNotesCardViewBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_paste_selected));
			leadViewNotesLayout.setVisibility(View.VISIBLE);

			// Creates On-Click listener on notes layout to open Edit Note Activity
			leadViewNotesLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "leadNotesLayoutClick");
					ActivityNavigator.gotoEditNoteActivity(getCurrentActivity(), dataBaseToken, lead.getScanCode(),
							lead.getId() != -1 ? lead.getId(): lead.getCount(), lead.getNote());
				}
			});
			leadViewNotesTextView.setText(lead.getNote());
		}

		// Sets listener for View Lead button
		viewLeadCardViewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityNavigator.gotoLeadPageActivity(getCurrentActivity(), dataBaseToken, lead.getScanCode(), false);
			}
		});

		// Sets listener for View Qualifiers Button
		viewQualifiersCardViewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "leadViewQualifiersButtonClick");
				ActivityNavigator.gotoQualifiersActivity(getCurrentActivity(), dataBaseToken, lead.getScanCode(),
						lead.getId() != -1 ? lead.getId(): lead.getCount());
			}
		});

		// Sets listener for View Notes Button
		viewNotesCardViewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "leadViewNotesButtonClick");
				ActivityNavigator.gotoEditNoteActivity(getCurrentActivity(), dataBaseToken, lead.getScanCode(),
						lead.getId() != -1 ? lead.getId(): lead.getCount(), lead.getNote());
			}
		});

		LinearLayout.LayoutParams cardViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cardViewParams.setMargins(0, 8, 0, 0);
		cardView.setLayoutParams(cardViewParams);

		// Created on first use; this method is the only one in the file that adds to the list.
		if (recentLeadCardViews == null) {
			recentLeadCardViews = new ArrayList<>();
		}

		recentLeadCardViews.add(cardView);
		recentLeadsScrollViewLayout.addView(cardView);
	}

	/**
	 * Resets the sync button, hint, sample card and status. An empty list shows the hint and
	 * sample card; otherwise the status line and one card per lead. The status is INVISIBLE rather
	 * than GONE so it keeps its space.
	 */
	private void DisplayRecentLeads() {
        syncButton.setVisibility(View.GONE);
		recentLeadsHintTextView.setVisibility(View.GONE);
		recentLeadsSampleCardView.setVisibility(View.GONE);
		recentLeadsStatusLayout.setVisibility(View.INVISIBLE);
		if (recentLeadsList.size() > 0) {
			DisplayRecentLeadsStatus();
			DisplayRecentLeadCardViews();
		} else {
			recentLeadsHintTextView.setVisibility(View.VISIBLE);
			recentLeadsSampleCardView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the unsynced leads from the database each time, so it is also the final step of every
	 * sync callback; it puts the icon back in place of the progress bar.
	 */
	private void DisplayRecentLeadsStatus() {
		// Show whether there are leads left to sync
		syncButton.setVisibility(View.GONE);
		recentLeadsStatusLayout.setVisibility(View.VISIBLE);
		recentLeadsSyncProgressBar.setVisibility(View.GONE);
		recentLeadsStatusIcon.setVisibility(View.VISIBLE);
		List<Lead> leadsList = dataBaseManager.selectUnsyncedLeads();

		if (leadsList.size() > 0) {
			syncButton.setEnabled(true);
			syncButton.setVisibility(View.VISIBLE);
			recentLeadsStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.error));
			recentLeadsStatusTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			recentLeadsStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.ColorFailedRed));

			// Chooses singular or plural: 1 gives "1 unsynced lead", 3 gives "3 unsynced leads".
			if (leadsList.size() > 1) {
				recentLeadsStatusTextView.setText(String.format("%d unsynced leads", leadsList.size()));
			} else {
				recentLeadsStatusTextView.setText(String.format("%d unsynced lead", leadsList.size()));
			}
		} else {
			recentLeadsStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.check_button));
			recentLeadsStatusTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			recentLeadsStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.ColorGreen));
			recentLeadsStatusTextView.setText("All leads synced");
		}
	}

	/**
	 * Disables the sync button so a second tap cannot start another sync; DisplayRecentLeadsStatus
	 * enables it again when leads are still unsynced.
	 */
	private void DisplaySyncingLeads() {
		syncButton.setEnabled(false);
		recentLeadsSyncProgressBar.setVisibility(View.VISIBLE);
		recentLeadsStatusIcon.setVisibility(View.GONE);
		recentLeadsStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.ColorActionBar));
		recentLeadsStatusTextView.setText("Syncing leads...");
	}

	/**
	 * Handles a typed ID. An existing lead opens at once; barcode-only events ask to keep or
	 * re-enter the ID because there is no barcode data; local priorities try the attendee table;
	 * local-only then asks to keep or re-enter; every other priority asks the server.
	 */
	private void processEnteredScan(String scanCode)
	{
		LoggerFactory.obtainLogger(TAG).appendLog(this, "Entered scanCode: " + scanCode);
		scannedCode = scanCode;
		// Leading zeros are stripped before lookups, so "00123" finds the same lead or attendee as
		// "123", while the dialogs and scannedCode keep the text as entered.
		String trimmedCode = MiscUtils.trimLeadingZeros(scanCode);
		Lead lead = dataBaseManager.getLeadById(trimmedCode);
		if (lead != null) {
			LoggerFactory.obtainLogger(TAG).appendLog(this, "Lead exists in dB, scanCode: " + trimmedCode);
			scannedLead = lead;
			gotoLeadPage();
			return;
		}

		if (eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_BARCODE_ONLY) {
			MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_id_lookup_disabled),
					getString(R.string.alert_msg_id_lookup_disabled, scanCode), -1, 2,
					getString(R.string.button_keep_as_is), getString(R.string.button_reenter), idKeepAsIsOnClickListener, null);
			return;
		}

		if (eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_LOCAL_ONLY || eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_LOCAL_FIRST || eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_FAVOUR_LOCAL_NO_BARCODE) {
			lead = dataBaseManager.getAttendeeById(trimmedCode);
			if (lead != null) {
				LoggerFactory.obtainLogger(TAG).appendLog(this, "Looked up lead in local DB, scanCode: " + trimmedCode);
				createLead(lead);
				gotoLeadPage();
				return;
			}
		}

		if (eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_LOCAL_ONLY) {
			MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_id_not_found),
					getString(R.string.alert_msg_id_not_found, scanCode), -1, 2,
					getString(R.string.button_keep_as_is), getString(R.string.button_reenter), idKeepAsIsOnClickListener, null);
		} else {
			getLeadRemotely(trimmedCode, "");
		}
	}

	/**
	 * Handles raw badge bytes. They are decrypted when the event sets an encryption character,
	 * otherwise decoded as UTF-8 or converted from Windows-1252; the ID is then extracted and
	 * trimmed, and the same priority order as typed IDs runs, except that barcode-only and
	 * local-only events store the full barcode data.
	 */
	private void processScan(byte[] data) {
		String result;
		if (eventSettings.getEncryptChar() > 0) {
			result = MiscUtils.decryptLeadData(data, eventSettings.getEncryptionKey(), eventSettings.getEncryptChar(),
					eventSettings.getPaddingChar(), eventSettings.getBadgeEncoding());
		} else {
			if (eventSettings.getBadgeEncoding() == EventSettings.BADGE_ENCODING_UTF8) {
				try {
					result = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Fallback if the UTF-8 charset is not available: each byte is cast to a char
					// one by one.
					char[] charArray = new char[data.length];
					for (int i = 0; i < data.length; i++) {
						charArray[i] = (char) data[i];
					}
					result = new String(charArray);
				}
			} else {
				byte[] utf8Data = MiscUtils.convertWindows1252ToUTF8(data);
				// The converted bytes are decoded with the platform default charset, which is
				// UTF-8 on Android.
				result = new String(utf8Data);
			}
		}
		LoggerFactory.obtainLogger(TAG).appendLog(this, "Scanned Badge Data: " + result);

		String scanCode = MiscUtils.trimLeadingZeros(MiscUtils.leadIDFromScanData(result, eventSettings.getDelimiter(),
				eventSettings.getIdField(), eventSettings.getStartChar(), eventSettings.getEndChar(),
				eventSettings.getIgnoreChars(), eventSettings.getIdNumericOnly(), dataBaseManager));

		// Scan codes are limited to 250 characters
		int allowedCodeLength = 250;
		// The cut is made after leading zeros are removed, so the lead and attendee lookups and
		// the stored lead all use the shortened code.
		if (scanCode.length() > allowedCodeLength) {
			scanCode = scanCode.substring(0, allowedCodeLength);
		}

		Lead lead = dataBaseManager.getLeadById(scanCode);

		if (lead != null) {
			LoggerFactory.obtainLogger(TAG).appendLog(this, "Lead exists in dB, scanCode: " + scanCode);
			scannedLead = lead;
			gotoLeadPage();
			return;
		}

		if (eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_BARCODE_ONLY) {
			LoggerFactory.obtainLogger(TAG).appendLog(this, "Store lead from barcode data");
			createLead(scanCode, result);
			gotoLeadPage();
			return;
		}

		if (eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_LOCAL_ONLY || eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_LOCAL_FIRST || eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_FAVOUR_LOCAL_NO_BARCODE) {
			lead = dataBaseManager.getAttendeeById(scanCode);
			if (lead != null) {
				LoggerFactory.obtainLogger(TAG).appendLog(this, "Looked up lead in local DB, scanCode: " + scanCode);
				createLead(lead);
				gotoLeadPage();
				return;
			}
		}

		// Unlike a typed ID, a scanned badge not found locally under local-only is kept with its
		// barcode fields instead of prompting.
		if (eventSettings.getBadgePriority() == EventSettings.BADGE_PRIORITY_LOCAL_ONLY) {
			LoggerFactory.obtainLogger(TAG).appendLog(this, "Store lead from barcode data");
			createLead(scanCode, result);
			gotoLeadPage();
		} else {
			getLeadRemotely(scanCode, result);
		}
	}

	@Override
	protected void updateEventInfo(int newVersion) {
		// After the parent updates the event for the new version, the recent leads are reloaded
		// from the newly opened database.
		super.updateEventInfo(newVersion);
        new GetRecentLeadsTask(dataBaseManager, RECENT_LEADS_LIMIT, getRecentLeadsTaskCallback).execute();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		// The scan screen returns the badge as a byte array under "result"; a cancelled scan or
		// missing data is ignored, and other request codes go to the parent.
		if (requestCode == ActivityNavigator.REQUEST_CODE_SCAN) {
			byte[] result = null;
			if (data != null) {
				result = data.getByteArrayExtra("result");
			}
			if (resultCode == Activity.RESULT_OK && result != null) {
				processScan(result);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// The menu key toggles the drawer and is always consumed; back only closes an open
				// drawer, otherwise the parent handles it.
				if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}
				return true;
			case KeyEvent.KEYCODE_BACK:
				if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
					return true;
				}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the Timer's background thread, so it switches to the UI thread before closing the
	 * retry progress and starting the next download attempt.
	 */
	private class TimerTimeout extends TimerTask {
		public void run() {
			getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissRetryingProgress();
					new GetDataBaseTask(EventPageActivity.this, dataBaseManager, getCurrentKey(), getDataBaseTaskCallback,
							additionalDataBaseHelper.getEventDBVersion(dataBaseToken), true, true)
							.execute(getUniqueDeviceId(), dataBaseToken, getEvent().getName());
				}
			});
		}
	}

	/**
	 * OK downloads the database again, while Cancel closes the screen because the current file is
	 * not usable.
	 */
	private void showCorruptedDatabaseFileDialog() {
		MiscUtils.AlertModule(this, getString(R.string.alert_title_db_corrupted),
				getString(R.string.alert_msg_db_corrupted), -1, 2,
				getString(R.string.button_ok), getString(R.string.button_cancel), getDbOnClickListener, exitActivityOnClickListener);
	}

	/**
	 * Yes starts the download; No only closes the dialog and keeps the current database.
	 */
	private void showUpdatedDatabaseFileDialog(int oldVersion, int newVersion) {
		MiscUtils.AlertModule(this, getString(R.string.alert_title_db_update),
				getString(R.string.alert_msg_db_update, String.valueOf(oldVersion), String.valueOf(newVersion)),
				-1, 2, getString(R.string.button_yes), getString(R.string.button_no), getDbOnClickListener, null);
	}

	/**
	 * Same choices as the corrupted-file dialog: download, or leave the screen when the file is
	 * missing.
	 */
	private void showDownloadDatabaseFileDialog() {
		MiscUtils.AlertModule(this, getString(R.string.alert_title_db_not_found),
				getString(R.string.alert_msg_db_not_found), -1, 2,
				getString(R.string.button_ok), getString(R.string.button_cancel), getDbOnClickListener, exitActivityOnClickListener);
	}

	/**
	 * Requires scannedLead to be set; every caller sets it just before. The event's auto-pop
	 * setting is passed on to the lead page.
	 */
	private void gotoLeadPage() {
		ActivityNavigator.gotoLeadPageActivity(getCurrentActivity(), dataBaseToken, scannedLead.getScanCode(),
				eventSettings.getAutoPop(), false, false, true);
	}

	/**
	 * The lead is saved before the log line is written; a log write failure is only printed, so it
	 * does not undo the save.
	 */
	private void saveLead(Lead lead) {
		dataBaseManager.saveLead(lead);

        try {
            MiscUtils.LeadLogAppend(lead, this, additionalDataBaseHelper);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Builds a lead from a bare ID: only extended fields marked as badge ID fields get the code,
	 * every other field is left out, and the lead is numbered one above the current count.
	 */
	private void createLead(String scanCode) {
		Map<String, String> fieldValues = new HashMap<String, String>();
		List<Field> leadExtendedFields = dataBaseManager.getExtendedViewFields();
		for (int i = 0; i < leadExtendedFields.size(); i++) {
			Field field = leadExtendedFields.get(i);
			if (field.isBadgeIdField()) {
				fieldValues.put(field.getColumnName(), scanCode);
			}
		}

		Lead lead = new Lead(scanCode, fieldValues, dataBaseManager.getBaseViewFields(), leadExtendedFields);
		lead.setScanTimeStamp(Calendar.getInstance().getTimeInMillis());
		lead.setCount(dataBaseManager.getLeadsCount() + 1);
		scannedLead = lead;

		saveLead(lead);
	}

	/**
	 * Stamps an attendee record found locally with the current time and the next lead number
	 * before saving it.
	 */
	private void createLead(Lead lead) {
		lead.setScanTimeStamp(Calendar.getInstance().getTimeInMillis());
		lead.setCount(dataBaseManager.getLeadsCount() + 1);
		scannedLead = lead;

		saveLead(lead);
	}

	private void createLead(String scanCode, String result) {
		// Splits the decoded badge text into records with the event's delimiter, start, end and
		// ignore settings.
		String[] records = MiscUtils.fieldsFromScanData(result, eventSettings.getDelimiter(),
				eventSettings.getStartChar(), eventSettings.getEndChar(), eventSettings.getIgnoreChars());
		Map<String, String> fieldValues = new HashMap<String, String>();

		List<Field> fields = dataBaseManager.getAllFields();
		// If any field has a badge position above zero, values are placed by those 1-based
		// positions; otherwise fields take the records in list order.
		boolean useScanPositions = false;
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getBadgeField() > 0) {
				useScanPositions = true;
				break;
			}
		}
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			int position = field.getBadgeField();
			if (useScanPositions) {
				if (position > 0) {
					// Example with records [A, B, C]: a field with position 2 gets B, a field with
					// position 5 gets an empty string, and a field with position 0 gets no value.
					if (position <= records.length) {
						fieldValues.put(field.getColumnName(), records[position - 1]);
					} else {
						fieldValues.put(field.getColumnName(), "");
					}
				}
			} else {
				// In list order, field i takes records[i], and fields beyond the last record get
				// empty strings.
				if (i < records.length) {
					fieldValues.put(field.getColumnName(), records[i]);
				} else {
					fieldValues.put(field.getColumnName(), "");
				}
			}
		}

		Lead lead = new Lead(scanCode, fieldValues, dataBaseManager.getBaseViewFields(), dataBaseManager.getExtendedViewFields());
		lead.setScanTimeStamp(Calendar.getInstance().getTimeInMillis());
		lead.setCount(dataBaseManager.getLeadsCount() + 1);
		scannedLead = lead;

		saveLead(lead);
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
