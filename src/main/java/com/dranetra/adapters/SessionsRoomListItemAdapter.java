/*
 * Lists attendance scans for a session room, one Lead per row. Each row shows the attendee's name
 * from two badge columns, a fixed check-in status and the scan time. The EventSettings given to
 * the constructor decide which badge columns hold the first and last name and which timezone the
 * time is shown in. Rows are recycled through a ViewHelper stored as the view's tag.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Lead;
import com.dranetra.utils.DateUtils;

import java.util.List;

public class SessionsRoomListItemAdapter extends ArrayAdapter<Lead> {
    /**
     * Read as SimpleDateFormat letters, with 'at' quoted as literal text, this pattern gives text
     * such as "Mar 05 at 3:07:09 PM".
     */
    String SCAN_DATE_FORMAT_PATTERN = "MMM dd 'at' h:mm:ss a";
    private final Context context;
    private final EventSettings eventSettings;

    public SessionsRoomListItemAdapter(Context context, List<Lead> leads, EventSettings eventSettings) {
        super(context, R.layout.sessions_room_info_attendance_list_item, leads);
        this.context = context;

        this.eventSettings = eventSettings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sessions_room_info_attendance_list_item, parent, false);
            viewHelper = new ViewHelper();
            viewHelper.scanData = (TextView) convertView.findViewById(R.id.sessions_room_list_item_text_scan_data);
            viewHelper.scanStatusIcon = (ImageView) convertView.findViewById(R.id.sessions_room_list_item_img_scan_status);
            viewHelper.scanStatusText = (TextView) convertView.findViewById(R.id.sessions_room_list_item_text_scan_status);
            viewHelper.scanTime = (TextView) convertView.findViewById(R.id.sessions_room_list_item_text_scan_time);
            convertView.setTag(viewHelper);
        } else {
            viewHelper = (ViewHelper) convertView.getTag();
        }
        Lead lead = getItem(position);
        // The column names come from eventSettings, so which badge fields give the name depends on
        // the event's settings.
        String firstName= lead.getBadgeField(eventSettings.getFirstNameAttendeeMetaColumn());
        String lastName= lead.getBadgeField(eventSettings.getLastNameAttendeeMetaColumn());

        // Only when both names are empty does the row fall back to the raw scan code, in italics.
        // A name is shown in the layout's bold, also on a row recycled from a nameless lead.
        if (firstName.isEmpty() && lastName.isEmpty())
        {
            viewHelper.scanData.setText(String.format("%s (scan data not available)", lead.getScanCode()));
            viewHelper.scanData.setTypeface(Typeface.create((Typeface)null, Typeface.ITALIC));
        }
        else
        {
            // The names are joined with one space even when one of them is empty, so a first name
            // "A" with an empty last name gives "A " with a trailing space.
            String scanData = firstName + " " + lastName;
            viewHelper.scanData.setText(scanData);
            viewHelper.scanData.setTypeface(Typeface.create((Typeface)null, Typeface.BOLD));
        }

        // Every row gets the same IN status and enter icon. They are set again on each bind and do
        // not depend on the lead.
        viewHelper.scanStatusText.setText("IN:");
        viewHelper.scanStatusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.enter_icon));

        // The scan timestamp is formatted with the event's timezone from eventSettings and the
        // pattern field above.
        viewHelper.scanTime.setText(DateUtils.format(lead.getScanTimeStamp(), SCAN_DATE_FORMAT_PATTERN, eventSettings.getTimezone()));

        return convertView;
    }

    private class ViewHelper {
        TextView scanTime;
        TextView scanData;
        ImageView scanStatusIcon;
        TextView scanStatusText;
    }
}
