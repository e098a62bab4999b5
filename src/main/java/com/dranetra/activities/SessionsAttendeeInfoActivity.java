/*
 * Shows the details of one attendee, looked up by a scan code passed in the starting intent.
 * onCreate reads the code, sets up the action bar and binds the views, and initViews then starts
 * RetrieveAttendeeInfo. That method runs a worker thread that calls
 * NetworkClient.scanAttendeeInOut up to three times, one second apart, and reports each stage as a
 * message to a Handler created on the UI thread. The Handler's callback turns those messages into
 * DisplayProgress, PopulateAttendee or DisplayError. PopulateAttendee combines the response with
 * local database records to fill in the name, photo, temperature screening, last scanned location
 * and a sorted list of badge fields.
 */
package com.dranetra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.adapters.SessionsAttendeeInfoBadgeFieldsListItemAdapter;
import com.dranetra.entities.BadgeField;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.RocAttendee;
import com.dranetra.entities.RocSettings;
import com.dranetra.entities.ScanInOutResponse;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

//------------------------------------------------------------------------
//
// SessionsAttendeeInfoActivity
//
//------------------------------------------------------------------------
public class SessionsAttendeeInfoActivity extends DataBaseActivity
{
    private static final String TAG = "SessionsAttendeeInfoActivity";
    /**
     * Extra key under which callers must put the attendee's scan code; if the extra is absent,
     * scanCode stays null and is passed on unchanged to the network call and the database lookups.
     */
    public static final String INTENT_ATTENDEE_SCAN_CODE = "intent_attendee_scan_code";

    /**
     * Total number of attempts, not extra retries: the loop runs for i = 0, 1 and 2, and it sleeps
     * for one second after every failed attempt, including the last.
     */
    private final static int SCAN_IN_OUT_RETRY_COUNT = 3;

    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout attendeeLayout;
    private TextView attendeeName;
    private ImageView attendeePhoto;
    private ProgressBar attendeePhotoProgressBar;
    private TextView badgeDataNotAvailableText;
    private ListView badgeDataListView;
    private LinearLayout lastLocationLayout;
    /**
     * Shows the enter or exit icon, depending on the scan direction of the location that is
     * displayed.
     */
    private ImageView lastLoctionStatus;
    private TextView lastLocationRoom;
    private TextView lastLocationTime;

    private LinearLayout temperatureCheckLayout;
    private ImageView temperatureCheckIcon;
    private ImageView temperatureCheckStatus;
    private TextView temperatureCheckTime;

    /**
     * Set once in onCreate; it is used both as the network request key and as the database id in
     * PopulateAttendee.
     */
    private String scanCode;
    private SessionsAttendeeInfoBadgeFieldsListItemAdapter badgeDataListAdapter;
    /**
     * Created on the UI thread, so messages the worker thread posts to it are handled on the main
     * looper, where touching views is allowed.
     */
    private Handler attendeeInfoHandler;

    //------------------------------------------------------------------------
    //
    // onCreate
    //
    //------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sessions_attendee_info);

        Intent intent = getIntent();
        // The scan code must be read before initViews, because initViews starts the fetch with it.
        scanCode = intent.getStringExtra(INTENT_ATTENDEE_SCAN_CODE);

        initActionBar();
        // Must follow setContentView, since findViewById only resolves ids from the inflated
        // layout.
        initViews();
    }

    //------------------------------------------------------------------------
//
// onOptionsItemSelected
//
//------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up arrow simply closes this screen instead of navigating to a declared
        // parent.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return (true);
        }
        else
        {
            return (super.onOptionsItemSelected(item));
        }
    }

    //------------------------------------------------------------------------
    //
    // initActionBar
    //
    //------------------------------------------------------------------------
    private void initActionBar()
    {
        getSupportActionBar().setTitle(R.string.activity_sessions_attendee_info_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    //------------------------------------------------------------------------
    //
    // initViews
    //
    //------------------------------------------------------------------------
    private void initViews()
    {
        progressLayout = findViewById(R.id.sessions_attendee_info_progress_layout);
        progressText = findViewById(R.id.sessions_attendee_info_progress_text);
        progressBar = findViewById(R.id.sessions_attendee_info_progress_bar);

        attendeeLayout = findViewById(R.id.sessions_attendee_info_attendee_layout);
        attendeeName = findViewById(R.id.sessions_attendee_info_attendee_name);
        attendeePhoto = findViewById(R.id.sessions_attendee_info_attendee_photo);
        attendeePhotoProgressBar = findViewById(R.id.sessions_attendee_info_attendee_photo_progress_bar);

        temperatureCheckLayout = findViewById(R.id.sessions_attendee_info_temperature_check_layout);
        temperatureCheckIcon = findViewById(R.id.sessions_attendee_info_temperature_check_icon);
        temperatureCheckStatus = findViewById(R.id.sessions_attendee_info_temperature_check_status);
        temperatureCheckTime = findViewById(R.id.sessions_attendee_info_temperature_check_time);

        lastLocationLayout = findViewById(R.id.sessions_attendee_info_last_location_layout);
        lastLoctionStatus = findViewById(R.id.sessions_attendee_info_last_location_status);
        lastLocationRoom = findViewById(R.id.sessions_attendee_info_last_location_room);
        lastLocationTime = findViewById(R.id.sessions_attendee_info_last_location_time);

        badgeDataNotAvailableText = findViewById(R.id.sessions_attendee_info_badge_data_not_available_text);
        badgeDataListView = findViewById(R.id.sessions_attendee_info_badge_data_list);

        // The attendee panel stays hidden until PopulateAttendee has filled it. The progress
        // panel's starting visibility comes from the layout file.
        attendeeLayout.setVisibility(View.GONE);
        // Starts the background fetch. Its results arrive later through
        // attendeeInfoHandlerCallback.
        RetrieveAttendeeInfo(scanCode);
    }

    //------------------------------------------------------------------------
    //
    // DisplayProgress
    //
    //------------------------------------------------------------------------
    private void DisplayProgress(final String message)
    {
        // Wrapped in runOnUiThread so it can be called from any thread. From the Handler callback,
        // which already runs on the UI thread, the runnable executes at once.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                attendeeLayout.setVisibility(View.GONE);

                progressLayout.setVisibility(View.VISIBLE);
                // Resets the text colour to brown, because DisplayError may have turned it red.
                progressText.setTextColor(getResources().getColor(R.color.ColorBrown));
                progressText.setText(message);
            }
        });
    }

    //------------------------------------------------------------------------
    //
    // DisplayError
    //
    //------------------------------------------------------------------------
    private void DisplayError(final String errorText)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                attendeeLayout.setVisibility(View.GONE);

                progressLayout.setVisibility(View.VISIBLE);
                // On error the spinner is hidden, and only the red message remains in the progress
                // panel.
                progressBar.setVisibility(View.GONE);
                progressText.setTextColor(getResources().getColor(R.color.ColorFailedRed));
                progressText.setText(errorText);
            }
        });
    }

    //------------------------------------------------------------------------
    //
    // PopulateAttendee
    //
    //------------------------------------------------------------------------
    private void PopulateAttendee(ScanInOutResponse scanInOutResponse)
    {
        // Resolves a Lead in three steps: the attendee table, then the lead table, and finally a
        // new Lead built from the response's badge fields and the stored base and extended view
        // field definitions. After this block, lead is never null.
        Lead lead = dataBaseManager.getAttendeeById(scanCode);

        if (lead == null)
        {
            lead = dataBaseManager.getLeadById(scanCode);

            if (lead == null)
            {
                lead = new Lead(scanCode, scanInOutResponse.getAttendee().getBadgeFields(), dataBaseManager.getBaseViewFields(),
                        dataBaseManager.getExtendedViewFields());
            }
        }

        // Reads event settings from the database; they supply the column keys for first and last
        // name and the time zone used for every time shown below.
        EventSettings eventSettings = new EventSettings(dataBaseManager);

        attendeeName.setText(String.format("%s %s", lead.getBadgeField(eventSettings.getFirstNameAttendeeMetaColumn()), lead.getBadgeField(eventSettings.getLastNameAttendeeMetaColumn())));

        // INVISIBLE keeps the bar's space in the layout. ShowAttendeePicture receives both the
        // image view and the bar, so it can manage the bar while the picture loads.
        attendeePhotoProgressBar.setVisibility(View.INVISIBLE);
        ShowAttendeePicture(scanCode, scanInOutResponse.getAttendee().getPictureUrl(), attendeePhoto, attendeePhotoProgressBar);

        // The temperature section is shown only when the response includes a screening with a
        // readable time. True shows the green check and false the red X.
        if (scanInOutResponse.getAttendee().getTemperatureScreening() != null && scanInOutResponse.getAttendee().getTemperatureScreening().getTemperatureScreeningTimestamp() != null)
        {
            Date tempTimeStamp = scanInOutResponse.getAttendee().getTemperatureScreening().getTemperatureScreeningTimestamp();

            // The day comparison uses the device's default time zone, while the printed time uses
            // the event's time zone. The Today and Yesterday labels therefore follow the device
            // date, even when the event zone's date differs.
            Calendar targetCal = Calendar.getInstance();
            targetCal.setTime(tempTimeStamp);
            int targetDate = targetCal.get(Calendar.DAY_OF_MONTH);
            int targetMonth = targetCal.get(Calendar.MONTH);
            int targetYear = targetCal.get(Calendar.YEAR);

            int currentDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            Calendar yesterdayCal = Calendar.getInstance();
            // Subtracting a day rolls back across month and year boundaries: on 1 March it gives
            // the last day of February, and on 1 January it gives 31 December of the previous
            // year.
            yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);

            if (targetYear == currentYear && targetMonth == currentMonth && targetDate == currentDate) // Same day
            {
                // KK prints hours 00 to 11, so 13:05 is shown as 01:05 PM and 12:30 as 00:30 PM.
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("KK:mm a", Locale.US);
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone(eventSettings.getTimezone()));
                temperatureCheckTime.setText(String.format("Today at %s", dateTimeFormat.format(tempTimeStamp)));
            }
            else if (targetYear == yesterdayCal.get(Calendar.YEAR) && targetMonth == yesterdayCal.get(Calendar.MONTH) && targetDate == yesterdayCal.get(Calendar.DAY_OF_MONTH)) // Previous day, across month and year ends
            {
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("KK:mm a", Locale.US);
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone(eventSettings.getTimezone()));
                temperatureCheckTime.setText(String.format("Yesterday at %s", dateTimeFormat.format(tempTimeStamp)));
            }
            else
            {
                // Older timestamps show the month name and day without a year, for example March
                // 05 at 02:15 PM.
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMMM dd 'at' KK:mm a", Locale.US);
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone(eventSettings.getTimezone()));
                temperatureCheckTime.setText(String.format("%s", dateTimeFormat.format(tempTimeStamp)));
            }

            boolean temperatureCheckResult = scanInOutResponse.getAttendee().getTemperatureScreening().getTemperatureScreeningResult();

            // A true result shows the green check, and a false result shows the red X.
            if (temperatureCheckResult)
            {
                temperatureCheckStatus.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.green_checkmark_icon));
            }
            else
            {
                temperatureCheckStatus.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.red_x_big));
            }

            temperatureCheckLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            temperatureCheckLayout.setVisibility(View.GONE);
        }

        // Prefers the original location and falls back to the updated one. Once the fallback has
        // run, attendeeOriginalLocation can be null only if both locations are null.
        RocAttendee.AttendeeLocation attendeeOriginalLocation = scanInOutResponse.getAttendee().getOriginalLocation();

        // The section is hidden only when both the updated and the original location are absent.
        // The time, direction and room shown below all come from the original location, or from
        // the updated one when there is no original.
        if (attendeeOriginalLocation == null)
        {
            attendeeOriginalLocation = scanInOutResponse.getAttendee().getUpdatedLocation();
        }

        if (scanInOutResponse.getAttendee().getUpdatedLocation() == null && attendeeOriginalLocation == null)
        {
            lastLocationLayout.setVisibility(View.GONE);
        }
        else
        {
            lastLocationLayout.setVisibility(View.VISIBLE);

            Calendar targetCal = Calendar.getInstance();
            // Safe to dereference here: the else branch is reached only when at least one location
            // exists, and the fallback above has already put it into attendeeOriginalLocation.
            targetCal.setTime(attendeeOriginalLocation.getScanTime());
            int targetDate = targetCal.get(Calendar.DAY_OF_MONTH);
            int targetMonth = targetCal.get(Calendar.MONTH);
            int targetYear = targetCal.get(Calendar.YEAR);

            int currentDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            Calendar yesterdayCal = Calendar.getInstance();
            yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);

            // Uses the same Today, Yesterday or full-date rules as the temperature time above.
            if (targetYear == currentYear && targetMonth == currentMonth && targetDate == currentDate) // Same day
            {
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("KK:mm a", Locale.US);
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone(eventSettings.getTimezone()));
                lastLocationTime.setText(String.format("Today at %s", dateTimeFormat.format(attendeeOriginalLocation.getScanTime())));
            }
            else if (targetYear == yesterdayCal.get(Calendar.YEAR) && targetMonth == yesterdayCal.get(Calendar.MONTH) && targetDate == yesterdayCal.get(Calendar.DAY_OF_MONTH)) // Previous day, across month and year ends
            {
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("KK:mm a", Locale.US);
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone(eventSettings.getTimezone()));
                lastLocationTime.setText(String.format("Yesterday at %s", dateTimeFormat.format(attendeeOriginalLocation.getScanTime())));
            }
            else
            {
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMMM dd 'at' KK:mm a", Locale.US);
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone(eventSettings.getTimezone()));
                lastLocationTime.setText(String.format("%s", dateTimeFormat.format(attendeeOriginalLocation.getScanTime())));
            }

            // The direction is compared case-insensitively. Any value other than IN or OUT hides
            // the whole section, even though the time text has already been set.
            if (attendeeOriginalLocation.getScanDirection().equalsIgnoreCase("IN"))
            {
                lastLoctionStatus.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.enter_icon));
                lastLocationRoom.setText(String.format("IN: %s", attendeeOriginalLocation.getRoomName()));
            }
            else if (attendeeOriginalLocation.getScanDirection().equalsIgnoreCase("OUT"))
            {
                lastLoctionStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exit_icon));
                lastLocationRoom.setText(String.format("OUT: %s", attendeeOriginalLocation.getRoomName()));
            }
            else
            {
                lastLocationLayout.setVisibility(View.GONE);
            }
        }

        List<BadgeField> badgeFieldList = new ArrayList<>();

        Set<Map.Entry<String, String>> entrySet = new HashSet<>();

        // Badge fields come from the response when it has any, otherwise from the resolved lead.
        // If both are empty, entrySet stays as the empty set and the "not available" text is
        // shown.
        if (scanInOutResponse.getAttendee().getBadgeFields().size() > 0)
        {
            entrySet = scanInOutResponse.getAttendee().getBadgeFields().entrySet();
        }
        else if (lead.getFields().size() > 0)
        {
            entrySet = lead.getFields().entrySet();
        }

        for (Map.Entry<String, String> entry : entrySet)
        {
            BadgeField badgeField = new BadgeField(entry.getKey(), entry.getValue());
            // Takes the sort order from the first extended view field whose column name matches,
            // ignoring case. A field with no match keeps whatever order BadgeField sets by
            // default.
            for (Field field : lead.getExtendedViewFields())
            {
                if (badgeField.getFieldName().equalsIgnoreCase(field.getColumnName()))
                {
                    badgeField.setSortOrder(field.getOrder());
                    break;
                }
            }
            badgeFieldList.add(badgeField);
        }

        // The order of the list comes only from BadgeFieldComparator, because iterating the map's
        // entry set gives no guaranteed order.
        Collections.sort(badgeFieldList, new BadgeField.BadgeFieldComparator());

        if (badgeFieldList.size() > 0)
        {
            badgeDataListAdapter = new SessionsAttendeeInfoBadgeFieldsListItemAdapter(this, badgeFieldList);
            badgeDataListView.setAdapter(badgeDataListAdapter);

            badgeDataListView.setVisibility(View.VISIBLE);
            badgeDataNotAvailableText.setVisibility(View.GONE);
        }
        else
        {
            badgeDataNotAvailableText.setVisibility(View.VISIBLE);
            badgeDataListView.setVisibility(View.GONE);
        }

        // The panels are swapped only at the very end, so the user never sees a partially filled
        // attendee panel.
        attendeeLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    //------------------------------------------------------------------------
    //
    // RetrieveAttendeeInfo
    //
    //------------------------------------------------------------------------
    private void RetrieveAttendeeInfo(final String attendeeScanCode)
    {
        // The Handler is created on the calling thread, which is the UI thread when reached from
        // onCreate. Its callback therefore runs on the main thread.
        attendeeInfoHandler = new Handler(attendeeInfoHandlerCallback);
        Runnable runnable = new Runnable()
        {
            // Kept as a field of the runnable so the response survives the retry loop and can be
            // checked once the loop has finished.
            ScanInOutResponse scanInOutResponse = null;

            public void run()
            {
                // Sent first, so the progress message appears before any network wait.
                attendeeInfoHandler.obtainMessage(API_STATE_PRE_EXECUTE).sendToTarget();
                boolean scanInOutResult = false;
                // The room id and name come from the sessions settings database. They are read
                // once, on the worker thread, before the retries begin.
                RocSettings rocSettings = sessionsDb.GetSettings();
                int roomId = rocSettings.getRoomId();
                String roomName = rocSettings.getRoomName();

                for (int i = 0; i < SCAN_IN_OUT_RETRY_COUNT; i++)
                {
                    try
                    {
                        LoggerFactory.obtainLogger(TAG).appendLog(SessionsAttendeeInfoActivity.this, String.format("Get attendee info; room: %s", roomName));

                        // A call that returns normally counts as a success and ends the loop, even
                        // if the response carries a server-side error code. That code is checked
                        // after the loop.
                        scanInOutResponse = NetworkClient.scanAttendeeInOut(SessionsAttendeeInfoActivity.this, getUniqueDeviceId(), currentEvent.getEventId(), roomId, "UNDEFINED", attendeeScanCode, 0, true, false, dataBaseManager.getExtendedViewFields());

                        scanInOutResult = true;
                        break;
                    }

                    catch (Exception e)
                    {
                        // Any exception counts as a failed attempt. Only a ServerAccessException
                        // adds its error code to the log.
                        if (e instanceof ServerAccessException)
                        {
                            ServerAccessException exception = (ServerAccessException) e;
                            LoggerFactory.obtainLogger(TAG).appendLog(SessionsAttendeeInfoActivity.this, String.format("Get attendee info failed; error code: %d", exception.getErrorCode()));
                        }

                        try
                        {
                            // Pauses for one second before the next attempt. If every attempt
                            // fails, the failure message therefore appears only after at least
                            // three seconds.
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ex)
                        {
                            // Do nothing...
                        }

                        continue;
                    }
                }

                if (scanInOutResult)
                {
                    // A non-zero error code in the response leads to the same failure message as a
                    // network failure.
                    if (scanInOutResponse.getFeError().getErrorCode() == 0)
                    {
                        // The response is passed to the UI thread as msg.obj. PopulateAttendee
                        // then reads it there.
                        attendeeInfoHandler.obtainMessage(API_STATE_COMPLETE, scanInOutResponse).sendToTarget();
                    }

                    else
                    {
                        attendeeInfoHandler.obtainMessage(API_STATE_FAILED).sendToTarget();
                    }
                }
                else
                {
                    attendeeInfoHandler.obtainMessage(API_STATE_FAILED).sendToTarget();
                }
            }
        };

        new Thread(runnable).start();
    }

    @Override
    protected String getTag() {
        // The base class receives null from this method. This class's own logging passes TAG
        // directly.
        return null;
    }

    //------------------------------------------------------------------------
    //
    // attendeeInfoHandlerCallback
    //
    //------------------------------------------------------------------------
    private Handler.Callback attendeeInfoHandlerCallback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Message codes other than the three handled below are ignored.
            switch (msg.what)
            {
                case API_STATE_PRE_EXECUTE:
                    DisplayProgress("Retrieving attendee info...");
                    break;

                case API_STATE_COMPLETE:
                    // The cast matches the object attached to API_STATE_COMPLETE, the only message
                    // sent with a payload.
                    ScanInOutResponse scanInOutResponse = (ScanInOutResponse) msg.obj;
                    PopulateAttendee(scanInOutResponse);
                    break;

                case API_STATE_FAILED:
                    DisplayError("Failed to retrieve attendee info.");
                    break;
            }

            // Returning false lets the Handler also run its own handleMessage. Because the Handler
            // is not subclassed, that method does nothing.
            return (false);
        }
    };
}
