/*
 * Shows a confirmation prompt for a scan that the caller has flagged, then reports the attendee's
 * choice back to the caller. onCreate reads a ScanInOutResponse from the intent and fills the
 * logo, the room and session, and a warning chosen by PopulateValidationPrompt, which also
 * relabels the buttons. Each button records a selection code and calls UpdateScan with a direction
 * string. UpdateScan posts the request from a background thread, retrying it, and reports through
 * updateScanHandler. That handler's callback returns the selection and the resulting response with
 * setResult and finishes. The buttons and UpdateScan share the response, selection and current
 * room fields, and the room fields are only filled while the prompt is built.
 */
package com.dranetra.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.RocSettings;
import com.dranetra.entities.ScanInOutResponse;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SessionsValidatePromptActivity extends DataBaseActivity
{
	/**
	 * Selection codes returned under RESULT_KEY_SELECTION: Cancel gives -1, the in button gives 0
	 * and the out button gives 1.
	 */
	public static final int VALIDATION_PROMPT_CANCEL = -1;
	public static final int VALIDATION_PROMPT_ENTERING = 0;
	public static final int VALIDATION_PROMPT_EXITING = 1;
	
	/**
	 * The same key carries the incoming response in the starting intent and the updated response
	 * in the result intent.
	 */
	public static final String INTENT_SCAN_INOUT_RESPONSE = "intent_scan_inout_response";
	public static final String RESULT_KEY_SELECTION = "result_key_selection";
	
	/**
	 * Number of request attempts. Each failed attempt sleeps one second, so a scan that never
	 * reaches the server takes about three seconds before it falls back to UNSYNCED.
	 */
	private static final int SCAN_IN_OUT_RETRY_COUNT = 3;
	private static final String TAG = "SessionsValidatePromptActivity";
	
	private ImageView			eventLogo;
	private ImageView			warningIcon;
	private TextView			roomName;
	private LinearLayout		sessionLayout;
	private TextView			sessionTitle;
	private TextView			sessionTime;
	private TextView			messageText;
	private Button				inButton;
	private Button				outButton;
	private Button 				cancelButton;
	private ProgressBar			progressBar;
	private TextView			progressText;
	private TextView			attendeeText;
	private LinearLayout 		tempWarningLayout;
	private ImageView 			tempWarningStatusIcon;
	
	/**
	 * Set by the clicked button before UpdateScan starts, and read by the handler callback when it
	 * builds the result.
	 */
	private int					selection;
	private Handler 			updateScanHandler; 
	/**
	 * The scan being confirmed, taken from the starting intent. The handler callback and the
	 * update runnable declare local variables with the same name that hide this field.
	 */
	private ScanInOutResponse	response;
	
	/**
	 * Filled from the stored settings in PopulateValidationPrompt. UpdateScan sends them, which
	 * works because initViews builds the prompt before any button can be clicked.
	 */
	private int 				currentRoomId;
	private String 				currentRoomName;
	
	/**
	 * Runs on the looper of the thread that created updateScanHandler. API_STATE_PRE_EXECUTE shows
	 * progress. API_STATE_COMPLETE carries a server response and API_STATE_FAILED carries a locally
	 * built UNSYNCED one. Both finish the same way, so callers must read the response's sync status
	 * to tell them apart.
	 */
	private Handler.Callback updateScanHandlerCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message m)
		{
			switch (m.what)
			{
				case API_STATE_PRE_EXECUTE:
					DisplayProgress("Updating Scan...");
					break;
				case API_STATE_COMPLETE:
				case API_STATE_FAILED:
					// For API_STATE_FAILED this is the locally built response, not one from the
					// server.
					ScanInOutResponse response = (ScanInOutResponse) m.obj;
					
					Intent result = new Intent();
					result.putExtra(RESULT_KEY_SELECTION, selection);
					
					Bundle b = new Bundle();
					b.putSerializable(INTENT_SCAN_INOUT_RESPONSE, response);
					result.putExtras(b);
					
					// RESULT_OK is set for every outcome, Cancel included, so the caller reads
					// RESULT_KEY_SELECTION to learn which button was used.
					setResult(RESULT_OK, result);
					
					finish();
					break;
			}
			
			// Returning false passes the message on to Handler.handleMessage, which does nothing
			// for a plain Handler built around a callback.
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LoggerFactory.obtainLogger(TAG).appendLog(this,"onCreate");
		
		setContentView(R.layout.sessions_validate_prompt_activity);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// The starting intent must carry a response under INTENT_SCAN_INOUT_RESPONSE. The buttons
		// and every Populate method dereference it without a null check.
		response = (ScanInOutResponse) extras.getSerializable(INTENT_SCAN_INOUT_RESPONSE);
		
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
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // The back key does not reach the default handling, so the prompt can only end through one
        // of its three buttons.
        return keyCode == KeyEvent.KEYCODE_BACK ? false : super.onKeyDown(keyCode, event);
    }
	
	private void initViews()
	{
		eventLogo = (ImageView) findViewById(R.id.sessions_validate_prompt_logo);
		roomName = (TextView) findViewById(R.id.sessions_validate_prompt_room_name);
		sessionLayout = (LinearLayout) findViewById(R.id.sessions_validate_prompt_session_layout);
		sessionTitle = (TextView) findViewById(R.id.sessions_validate_prompt_session_title);
		sessionTime = (TextView) findViewById(R.id.sessions_validate_prompt_session_time);
		progressBar = (ProgressBar) findViewById(R.id.sessions_validate_prompt_progress_bar);
		progressText = (TextView) findViewById(R.id.sessions_validate_prompt_progress_text);
		warningIcon = (ImageView) findViewById(R.id.sessions_validate_prompt_warning_icon);
		tempWarningLayout = (LinearLayout) findViewById(R.id.sessions_validate_prompt_temp_warning_layout);
		tempWarningStatusIcon = (ImageView) findViewById(R.id.sessions_validate_prompt_temp_warning_img_temp_check_status);
		messageText = (TextView) findViewById(R.id.sessions_validate_prompt_message_text);
		attendeeText = (TextView) findViewById(R.id.sessions_validate_prompt_attendee_text);
		inButton = (Button) findViewById(R.id.sessions_validate_prompt_in_btn);
		outButton = (Button) findViewById(R.id.sessions_validate_prompt_out_btn);
		cancelButton = (Button) findViewById(R.id.sessions_validate_prompt_cancel_btn);
		
		// Starting state: progress hidden, general warning icon shown, temperature layout hidden
		// until the temperature branch of PopulateValidationPrompt swaps them.
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		warningIcon.setVisibility(View.VISIBLE);
		tempWarningLayout.setVisibility(View.GONE);
		
		inButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Whatever label it has (Scan in or Allow), this button always sends IN.
				selection = VALIDATION_PROMPT_ENTERING;
				UpdateScan(response.getBarcodeData(), response.getBadgeId(), 
						"IN", 
						response.getScanTimestamp());				
			}
		});
		
		outButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selection = VALIDATION_PROMPT_EXITING;
				// The settings are read again at click time, and the label test below decides
				// between OUT and DENIED.
				RocSettings settings = sessionsDb.GetSettings();
				// Labelled Scan out (a duplicate or exit-before-entry prompt), this button always
				// sends OUT. Only the Deny label of a full-room or temperature prompt can send DENIED.
				boolean denyButton = outButton.getText().toString().equals(getString(R.string.layout_sessions_validate_prompt_deny_btn_text));
				
				// A full room relabels this button Deny, so it sends DENIED instead of OUT. A room
				// counts as full only while access control (bit 0x4) is on.
				if(denyButton && (settings.getScanMode() & RocSettings.SCAN_MODE_ACCESS_CONTROL) == RocSettings.SCAN_MODE_ACCESS_CONTROL && response.getRoom().getAvailableCapacity() < 0)
				{
					// For example, with the Deny label, access control on and an available
					// capacity of -1, the scan is sent as DENIED.
					UpdateScan(response.getBarcodeData(), response.getBadgeId(), 
							"DENIED", 
							response.getScanTimestamp()); 
				}
				else
				{
					// Labelled Deny with bit 0x8 of the scan mode set, this button sends OUT only
					// when a screening exists, needs no new check and passed. Otherwise it sends
					// DENIED. Demo mode is not consulted here.
					if(denyButton && (settings.getScanMode() & RocSettings.SCAN_MODE_TEMPERATURE) == RocSettings.SCAN_MODE_TEMPERATURE) { 
						// Without any screening on record, a Deny press sends DENIED.
						if(response.getAttendee().getTemperatureScreening() != null) {
							if(response.getAttendee().getTemperatureScreening().requiresTemperatureCheck() ||
									!response.getAttendee().getTemperatureScreening().getTemperatureScreeningResult()) {
								UpdateScan(response.getBarcodeData(), response.getBadgeId(), 
										"DENIED", 
										response.getScanTimestamp()); 
							} else {
								UpdateScan(response.getBarcodeData(), response.getBadgeId(), 
										"OUT", 
										response.getScanTimestamp()); 
							}
						} else {
							UpdateScan(response.getBarcodeData(), response.getBadgeId(), 
									"DENIED", 
									response.getScanTimestamp()); 
						} 
					} else {
						// Reached for the Scan out label, or for Deny when the temperature bit is
						// off.
						UpdateScan(response.getBarcodeData(), response.getBadgeId(), 
								"OUT", 
								response.getScanTimestamp()); 
							
					}
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Cancel asks the server to delete the scan. The prompt still waits for that
				// request and only then returns, with selection -1.
				selection = VALIDATION_PROMPT_CANCEL;
				UpdateScan(response.getBarcodeData(), response.getBadgeId(), 
						"DELETE", 
						response.getScanTimestamp());
			}
		});
		
		PopulateLogo();
		PopulateRoomInfo();
		PopulateValidationPrompt();
	}
	
	private void PopulateLogo()
	{
		// The image is looked up by the database token with "1" appended, so a token "abc"
		// searches for "abc1". If no image is found, the logo is hidden.
		Bitmap eventImage = 
				IOUtils.findEventImageOnFileSystem(this, dataBaseToken + String.valueOf(1));
		
		if (eventImage != null)
		{
			eventLogo.setVisibility(View.VISIBLE);
			eventLogo.setImageDrawable(new BitmapDrawable(getCurrentActivity().getResources(), eventImage));
		}
		else
		{
			eventLogo.setVisibility(View.GONE);
		}
	}
	
	private void PopulateRoomInfo()
	{
		roomName.setText(response.getRoom().getRoomName());
		
		// Without a valid session, only the room name is shown.
		if(!response.getSessionValid())
		{
			sessionLayout.setVisibility(View.GONE);
		}
		else
		{
			EventSettings eventSettings = new EventSettings(dataBaseManager);
			sessionLayout.setVisibility(View.VISIBLE);
			sessionTitle.setText(response.getSession().getSessionTitle());
			// Start and end are both formatted as "MMM dd h:mm a" in the event's time zone and
			// joined with " - ". TimeZone.getTimeZone falls back to GMT for an unknown ID.
			sessionTime.setText(String.format("%s - %s", response.getSession().parseSessionStartTime("MMM dd h:mm a", TimeZone.getTimeZone(eventSettings.getTimezone())),  response.getSession().parseSessionEndTime("MMM dd h:mm a", TimeZone.getTimeZone(eventSettings.getTimezone()))));
		}
	}
	
	/**
	 * The checks run in priority order: duplicate, exit before entry, room full (with access
	 * control on), temperature. If none match, the layout's default texts stay.
	 */
	private void PopulateValidationPrompt()
	{
		EventSettings eventSettings = new EventSettings(dataBaseManager);
		StringBuilder attendeeName = new StringBuilder();
		RocSettings settings = sessionsDb.GetSettings();
		
		// The room is stored here for the later UpdateScan request.
		currentRoomId = settings.getRoomId();
		currentRoomName = settings.getRoomName();
		
		Map<String, String> badge_data = getBadgeFields(response.getBarcodeData(), eventSettings);
		// The attendee is taken from the local database. If it is absent, a Lead is built from the
		// fields parsed out of the barcode so that a name can still be shown.
		Lead attendee = dataBaseManager.getAttendeeById(response.getBadgeId());
		
		if(attendee == null)
		{
			attendee = new Lead(
					response.getBadgeId(), 
					badge_data,
					dataBaseManager.getBaseViewFields(),
					dataBaseManager.getExtendedViewFields());
		}
		
		// The name is the first-name field, a space, then the last-name field, each found through
		// the event's meta-column settings.
		attendeeName.append(attendee.getBadgeField(eventSettings.getFirstNameAttendeeMetaColumn()));
		attendeeName.append(" ");
		attendeeName.append(attendee.getBadgeField(eventSettings.getLastNameAttendeeMetaColumn()));
		
		if(response.getAttendee().duplicateInScan(currentRoomId))
		{
			messageText.setText(String.format("Duplicate entry scan.\nPlease confirm"));
			attendeeText.setText(String.format("%s", attendeeName.toString()));
			inButton.setText(getString(R.string.layout_sessions_validate_prompt_scan_in_btn_text));
			outButton.setText(getString(R.string.layout_sessions_validate_prompt_scan_out_btn_text));
		}
		else if(response.getAttendee().exitBeforeEntry(currentRoomId))
		{
			messageText.setText(String.format("Exit scan prior to entry scan.\nPlease confirm"));
			attendeeText.setText(String.format("%s", attendeeName.toString()));
			inButton.setText(getString(R.string.layout_sessions_validate_prompt_scan_in_btn_text));
			outButton.setText(getString(R.string.layout_sessions_validate_prompt_scan_out_btn_text));
		}
		else if((settings.getScanMode() & RocSettings.SCAN_MODE_ACCESS_CONTROL) == RocSettings.SCAN_MODE_ACCESS_CONTROL && response.getRoom().getAvailableCapacity() < 0)
		{
			messageText.setText(String.format("The room is currently full.\nPlease confirm."));
			attendeeText.setText(String.format("%s", attendeeName.toString()));
			inButton.setText(getString(R.string.layout_sessions_validate_prompt_allow_btn_text));
			outButton.setText(getString(R.string.layout_sessions_validate_prompt_deny_btn_text));
		}
		else if(response.getScanDirection().equalsIgnoreCase("IN") &&
				(settings.getScanMode() & RocSettings.SCAN_MODE_TEMPERATURE) == RocSettings.SCAN_MODE_TEMPERATURE) {
				// The temperature prompt appears when there is no screening, when a new check is
				// required (this is ignored in demo mode), or when the recorded result failed. A
				// recent passing screening leaves the layout's default texts in place.
				if(response.getAttendee().getTemperatureScreening() == null ||
						(!(settings.getDemoMode()) && response.getAttendee().getTemperatureScreening().requiresTemperatureCheck())||
						!response.getAttendee().getTemperatureScreening().getTemperatureScreeningResult()) {
						// The general warning icon is swapped for the temperature layout, whose
						// icon shows the reason below.
						warningIcon.setVisibility(View.GONE);
						tempWarningLayout.setVisibility(View.VISIBLE);
						// A missing screening and a stale one share the same text and the
						// exclamation icon. Only a failed reading gets the red X.
						if(response.getAttendee().getTemperatureScreening() == null) {
							messageText.setText("Temperature reading last recorded over 24 hours ago.\nNew temperature reading is required.\nPlease confirm."); 
							tempWarningStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exclamation_mark_icon));
						} else if (!(settings.getDemoMode()) && response.getAttendee().getTemperatureScreening().requiresTemperatureCheck()) {
							messageText.setText("Temperature reading last recorded over 24 hours ago.\nNew temperature reading is required.\nPlease confirm."); 
							tempWarningStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exclamation_mark_icon));
						} else {
							messageText.setText(String.format("Recorded temperature reading is above permitted threshold.\nPlease confirm."));
							tempWarningStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.red_x_big));
						}
						
						attendeeText.setText(String.format("%s", attendeeName.toString()));
						inButton.setText(getString(R.string.layout_sessions_validate_prompt_allow_btn_text));
						outButton.setText(getString(R.string.layout_sessions_validate_prompt_deny_btn_text));
				}
			}
	}
	
	private void DisplayProgress(final String message_text)
	{
		// DisplayProgress is reached from the handler callback, which already runs on the UI
		// thread, so runOnUiThread runs this block at once.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressBar.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				warningIcon.setVisibility(View.GONE);
				tempWarningLayout.setVisibility(View.GONE);
				// INVISIBLE, unlike GONE, keeps the message's space so the layout does not shift
				// while progress shows.
				messageText.setVisibility(View.INVISIBLE);
				progressText.setTextColor(getResources().getColor(R.color.ColorBrown));
				progressText.setText(message_text);
			}
		});
	}
	
	
	private void UpdateScan(
			final String barcodeData,
			final String badgeId,
			final String scanDirection,
			final long scanTimestamp)
	{
		// The handler is created on the thread that clicked, the UI thread, so its callback and
		// the finish both run there.
		updateScanHandler = new Handler(updateScanHandlerCallback);
		// One update per prompt: the buttons stay off until the prompt finishes with its result.
		inButton.setEnabled(false);
		outButton.setEnabled(false);
		cancelButton.setEnabled(false);
		
		Runnable updateRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				updateScanHandler.obtainMessage(API_STATE_PRE_EXECUTE).sendToTarget();
				
				boolean scanInOutSuccess = false;
				ScanInOutResponse response = null;
				
				// The loop stops at the first request that returns. Every exception counts as a
				// failed attempt, but only ServerAccessException has its error code logged.
				for(int i = 0; i < SCAN_IN_OUT_RETRY_COUNT; i++)
				{
					try
					{
						LoggerFactory.obtainLogger(TAG).appendLog(
								SessionsValidatePromptActivity.this,
								String.format("Updating scan; badgeId: %s, room: %s", badgeId, currentRoomName));
						
						response = NetworkClient.scanAttendeeInOut(
								SessionsValidatePromptActivity.this,
								getUniqueDeviceId(),
								currentEvent.getEventId(),
								currentRoomId,
								scanDirection,
								badgeId,
								scanTimestamp,
								false,
								true,
								dataBaseManager.getExtendedViewFields());
						
						scanInOutSuccess = true;
						break;
					}
					catch(Exception e)
					{
						if(e instanceof ServerAccessException)
						{
							LoggerFactory.obtainLogger(TAG).appendLog(
									SessionsValidatePromptActivity.this,
									String.format("Scan In/Out failed; error code: %d", ((ServerAccessException) e).getErrorCode()));
						}
						
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException ex) { }
					}
				}
				
				if(scanInOutSuccess)
				{
					// A returned request is reported as API_STATE_COMPLETE even when it carries an
					// error. A nonzero fe error code only marks it UNSYNCED, while code 0 marks it
					// SYNCED.
					if(response.getFeError().getErrorCode() == 0)
						response.setScanSyncStatus("SYNCED");
					else
						response.setScanSyncStatus("UNSYNCED");
					
					// The values that were sent overwrite those in the server's reply, so the
					// caller always gets back the direction, badge, barcode and timestamp of this
					// request.
					response.setScanDirection(scanDirection);
					response.setBadgeId(badgeId);
					response.setBarcodeData(barcodeData);
					response.setScanTimestamp(scanTimestamp);
					
					updateScanHandler.obtainMessage(API_STATE_COMPLETE, response).sendToTarget();
				}
				else
				{
					// After all three attempts fail, an UNSYNCED response is built locally from
					// the request values.
					response = new ScanInOutResponse("UNSYNCED", 
							scanDirection, 
							badgeId, 
							barcodeData,
							scanTimestamp);
					
					updateScanHandler.obtainMessage(API_STATE_FAILED, response).sendToTarget();
				}
			}
		};
		
		// The network call runs off the UI thread, because Android rejects network access on the
		// main thread.
		new Thread(updateRunnable).start();
	}
	
	private Map<String, String> getBadgeFields(String barcodeData, EventSettings eventSettings)
	{
		// The raw barcode is split into parts using the event's delimiter, start and end
		// characters, and ignored characters.
		String[] fieldParts = MiscUtils.fieldsFromScanData(barcodeData,
				eventSettings.getDelimiter(),
				eventSettings.getStartChar(),
				eventSettings.getEndChar(),
				eventSettings.getIgnoreChars());
		
		Map<String, String> badge_data = new HashMap<String, String>();
		List<Field> fields = dataBaseManager.getAllFields();
		
		for(int i = 0; i < fields.size(); ++i)
		{
			Field field = fields.get(i);
			int badgeSlot = field.getBadgeField();
			
			// Badge slots count from 1, and a slot of 0 or below means the field is not on the
			// badge. For example, slot 3 with only two parts stores an empty string, and slot 2
			// stores the second part.
			if(badgeSlot > 0)
			{
				if(badgeSlot <= fieldParts.length)
					badge_data.put(field.getColumnName(), fieldParts[badgeSlot - 1]);
				else
					badge_data.put(field.getColumnName(), "");
			}
		}
		
		return badge_data;
	}
}
