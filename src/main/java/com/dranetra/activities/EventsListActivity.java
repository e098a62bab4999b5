/*
 * Opens a chosen event's database and sends the user to the join-room screen, or to the sessions
 * or temperature-recording screen. If the event's database file is missing, it offers a download.
 * The route and the finish flag are stored in fields, so that the download callback can repeat the
 * same route once the file arrives. Download failures are turned into alerts. A "not prepared"
 * server reply is retried on a timer. sortEvents groups events against today's day boundaries.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.dranetra.ActivityNavigator;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.utils.DateUtils;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class EventsListActivity extends DataBaseActivity {

	/**
	 * Index into adapter. onSuccess reads it to fetch the event again after a download finishes.
	 */
	protected int position;
	protected ArrayAdapter<Event> adapter;

	/**
	 * Set by both navigation methods. When true, the activity finishes after navigating, the
	 * missing-database dialog gets only an OK label, and download-error dialogs send the user home
	 * and finish.
	 */
	private boolean finishLaunchActivity = false;
	/**
	 * Set in gotoRoomActivity and cleared in gotoSessionsActivity. onSuccess reads it to choose
	 * which route to resume after a download.
	 */
	private boolean gotoRoomActivity = false;

	@Override
	protected abstract String getTag();

	protected abstract void updateEventListView(List<Event> eventList);

	/**
	 * Gets the database manager from the application using the event token and the current key,
	 * and opens the event's sessions database before navigating. Any DataBaseException records the
	 * stored database version, but only FILE_NOT_FOUND leads to the download dialog. Other failure
	 * types leave the user on this screen with no message.
	 */
	protected void gotoRoomActivity(Event event, boolean finishLaunchActivity) {
		this.finishLaunchActivity = finishLaunchActivity;
		gotoRoomActivity = true;
		dataBaseToken = event.getToken();
		try {
			dataBaseManager = ((ETApplication) getApplication()).getDBManager(
					dataBaseToken, getCurrentKey());
			sessionsDb = new SessionsDatabase(this,
					IOUtils.getSessionsDbFile(this, event.getEventId()));
			ActivityNavigator.gotoJoinRoomActivity(this, event.getToken());
			if (this.finishLaunchActivity) {
				finish();
			}
		} catch (DataBaseException e) {
			version = additionalDataBaseHelper.getEventDBVersion(dataBaseToken);
			if (e.getType() == DataBaseException.Type.FILE_NOT_FOUND) {
				showDownloadDatabaseFileDialog();
			}
		}
	}

	/**
	 * Uses the same setup and failure handling as gotoRoomActivity. The event's temperature
	 * recording setting then decides between the sessions page and the temperature screen.
	 */
	protected void gotoSessionsActivity(Event event,
			boolean finishLaunchActivity) {
		this.finishLaunchActivity = finishLaunchActivity;
		gotoRoomActivity = false;
		dataBaseToken = event.getToken();
		try {
			dataBaseManager = ((ETApplication) getApplication()).getDBManager(
					dataBaseToken, getCurrentKey());
			sessionsDb = new SessionsDatabase(this,
					IOUtils.getSessionsDbFile(this, event.getEventId()));
			// A separate instance on the same file supplies the settings, while the sessionsDb
			// field keeps the one built just above.
			SessionsDatabase db = new SessionsDatabase(this,
					IOUtils.getSessionsDbFile(this, event.getEventId()));
			if (!db.GetSettings().getTemperatureRecordingMode()) {
				ActivityNavigator
						.gotoSessionsPageActivity(this, dataBaseToken, false);
			} else {
				ActivityNavigator.gotoRecordTemperatureActivity(this, dataBaseToken);
			}
			if (this.finishLaunchActivity) {
				finish();
			}
		} catch (DataBaseException e) {
			version = additionalDataBaseHelper.getEventDBVersion(dataBaseToken);
			if (e.getType() == DataBaseException.Type.FILE_NOT_FOUND) {
				showDownloadDatabaseFileDialog();
			}
		}
	}

	/**
	 * Starts a fresh download for the current token and resets retryCount, so a new attempt gets
	 * the full set of 202 retries. The result arrives in getDataBaseTaskCallback.
	 */
	private DialogInterface.OnClickListener getDbOnClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			retryCount = 0;
			new GetDataBaseTask(EventsListActivity.this, null, getCurrentKey(),
					getDataBaseTaskCallback, 0, true, true).execute(
					getUniqueDeviceId(), dataBaseToken, getEvent().getName());
		}
	};

	/**
	 * While the launch activity is being finished, the dialog carries only an OK label; otherwise
	 * it carries OK and Cancel. Cancel has no listener, so it only closes the dialog.
	 */
	private void showDownloadDatabaseFileDialog() {
		if (finishLaunchActivity) {
			MiscUtils.AlertModule(this, getString(R.string.alert_title_db_not_found),
					getString(R.string.alert_msg_db_not_found),
					-1, 1,
					getString(R.string.button_ok), "", getDbOnClickListener,
					null);
		} else {
			MiscUtils.AlertModule(this, getString(R.string.alert_title_db_not_found),
					getString(R.string.alert_msg_db_not_found),
					-1, 2,
					getString(R.string.button_ok),
					getString(R.string.button_cancel), getDbOnClickListener,
					null);
		}
	}

	// Orders events as current, then future, then past.
	protected List<Event> sortEvents(List<Event> eventList) {
		// Each event's type is changed in place as well as placed in a group. Empty input gives an
		// empty list.
		List<Event> pastList = new ArrayList<Event>();
		List<Event> currnetList = new ArrayList<Event>();
		List<Event> futureList = new ArrayList<Event>();

		Date now = new Date(System.currentTimeMillis());
		long startDate = DateUtils.startOfDay(now).getTime();
		long endDate = DateUtils.endOfDay(now).getTime();

		for (Event event : eventList) {
			// PAST needs both dates before today's start, and FUTURE needs both after today's end.
			// For example, an event from yesterday to tomorrow falls through both tests and
			// becomes CURRENT.
			if (event.getStartDate().getTime() < startDate
					&& event.getEndDate().getTime() < startDate) {
				event.setType(Event.Type.PAST);
				pastList.add(event);
			} else if (event.getStartDate().getTime() > endDate
					&& event.getEndDate().getTime() > endDate) {
				event.setType(Event.Type.FUTURE);
				futureList.add(event);
			} else {
				event.setType(Event.Type.CURRENT);
				currnetList.add(event);
			}
		}
		// Each group has its own comparator, and the groups are then joined as current, future,
		// past.
		Collections.sort(pastList, new Event.PastComparator());
		Collections.sort(currnetList, new Event.CurrentComparator());
		Collections.sort(futureList, new Event.FutureComparator());

		List<Event> resultList = new ArrayList<Event>();
		resultList.addAll(currnetList);
		resultList.addAll(futureList);
		resultList.addAll(pastList);

		return resultList;
	}

	/**
	 * Receives the results of every download started in this class, whether from the dialog or
	 * from a timer retry.
	 */
	private GetDataBaseTask.Callback getDataBaseTaskCallback = new GetDataBaseTask.Callback() {

		@Override
		public void onError(Exception e) {
			if (e instanceof ServerAccessException) {
				int exceptionCode = ((ServerAccessException) e).getErrorCode();
				switch (exceptionCode) {
				case SERVER_ERROR_CODE_202:
					// Database not prepared yet: retry a few times before giving up
					retryCount++;
					// Worked through from a reset to 0: the 202 replies that bring the count to 1,
					// 2 and 3 each schedule a retry. The fourth brings it to 4 and shows the alert
					// instead.
					if (retryCount > 3) {
						MiscUtils.AlertModule(
								getCurrentActivity(),
								getString(R.string.alert_title_server_unavailable),
								getString(R.string.alert_msg_db_not_prepared),
								-1, 1,
								getString(R.string.button_ok), "",
								downloadDbErrorOnClickListener, null);
					} else {
						// The true argument makes the timer a daemon thread, so a pending retry
						// does not keep the process alive. TimerTimeout runs once after
						// RETRY_WAIT_TIME.
						retryTimer = new Timer(true);
						retryTimer.schedule(new TimerTimeout(), RETRY_WAIT_TIME);
						showRetryingProgress();
					}
					break;

				case SERVER_ERROR_CODE_204:
					MiscUtils.AlertModule(getCurrentActivity(),
							getString(R.string.alert_title_db_none),
							getString(R.string.alert_msg_db_none),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_406:
					MiscUtils.AlertModule(getCurrentActivity(),
							getString(R.string.alert_title_db_sync_error),
							getString(R.string.alert_msg_db_sync_error),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_405:
					MiscUtils.AlertModule(getCurrentActivity(),
							getString(R.string.alert_title_db_re_sync_error),
							getString(R.string.alert_msg_db_re_sync_error),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_403:
					MiscUtils.AlertModule(getCurrentActivity(), "",
							getString(R.string.alert_msg_app_version_invalid),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;

				// Any other server code gets the same general connection alert as non-server
				// exceptions.
				default:
					MiscUtils.AlertModule(getCurrentActivity(),
							getString(R.string.alert_title_connection_error_general),
							getString(R.string.alert_msg_connection_error_general),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;
				}

			} else {
				MiscUtils.AlertModule(getCurrentActivity(),
						getString(R.string.alert_title_connection_error_general),
						getString(R.string.alert_msg_connection_error_general),
						-1, 1, getString(R.string.button_ok), "",
						downloadDbErrorOnClickListener, null);
			}
		}

		@Override
		public void onUpdateProgress(int value) {
		}

		@Override
		public void onSuccess(int dbVersion) {
			try {
				// The manager is opened again because the file now exists. A failure here,
				// including in the index or event-info update, is only logged.
				dataBaseManager = ((ETApplication) getApplication())
						.getDBManager(dataBaseToken, getCurrentKey());
				dataBaseManager.createBadgeIdIndex();
				updateEventInfo(dbVersion);
			} catch (DataBaseException e) {
				LoggerFactory.obtainLogger(getTag()).e(e.getMessage(), e);
			}

			// The route is retried for the event at position. If the file is still missing, the
			// goto method shows the download dialog again.
			Event event = adapter.getItem(position);
			if (gotoRoomActivity) {
				gotoRoomActivity(event, finishLaunchActivity);
			} else {
				gotoSessionsActivity(event, finishLaunchActivity);
			}

		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onProgressMaxSize(int value) {
		}

		@Override
		public void onMessageUpdate(String message) {
		}
	};

	/**
	 * When finishLaunchActivity is false, tapping OK only closes the dialog and the list stays
	 * open.
	 */
	private DialogInterface.OnClickListener downloadDbErrorOnClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			if (finishLaunchActivity) {
				ActivityNavigator.gotoHomeActivity(getCurrentActivity(), null);
				finish();
			}
		}
	};

	/**
	 * Repeats the same request as getDbOnClickListener but does not reset retryCount, so the count
	 * keeps growing across consecutive 202 replies.
	 */
	private class TimerTimeout extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer thread, so the progress dialog and the new task are
			// handled on the UI thread. This timer has done its one run, so its thread ends.
			retryTimer.cancel();
			getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissRetryingProgress();
					new GetDataBaseTask(EventsListActivity.this, null,
							getCurrentKey(), getDataBaseTaskCallback, 0, true,
							true).execute(getUniqueDeviceId(), dataBaseToken,
							getEvent().getName());
				}
			});
		}
	};

}
