/*
 * Renders each scanned lead as a list row with a scan number, a scan time formatted in the event's
 * time zone, an in/out status label with a matching icon, and the attendee's first and last name.
 * The row's child views are looked up once, when the layout is inflated, and kept in a holder
 * stored as the row's tag, so recycled rows skip the lookups. The event settings given at
 * construction supply the badge columns for the name and the time zone for the timestamp.
 */
package com.dranetra.adapters;

import android.content.Context;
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

public class SessionsScanListItemAdapter extends ArrayAdapter<Lead> {

    private final Context context;
    private final EventSettings eventSettings;
    /**
     * Scan-time pattern handed to DateUtils.format together with the event's time zone.
     */
    String SCAN_DATE_FORMAT_PATTERN = "MMM dd 'at' h:mm:ss a";

    public SessionsScanListItemAdapter(Context context, List<Lead> values, EventSettings eventSettings) {
        super(context, R.layout.sessions_scan_list_item, values);
        this.context = context;
        this.eventSettings = eventSettings;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;
        View rowView;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views cached; otherwise the holder saved as the tag at first inflation is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.sessions_scan_list_item, parent, false);
            viewHelper = new ViewHelper();
            viewHelper.scanTitle = (TextView) rowView.findViewById(R.id.sessions_scan_list_item_text_scan_title);
            viewHelper.scanTime = (TextView) rowView.findViewById(R.id.sessions_scan_list_item_text_scan_time);
            viewHelper.scanStatusIcon = (ImageView) rowView.findViewById(R.id.sessions_scan_list_item_img_scan_status);
            viewHelper.scanStatusText = (TextView) rowView.findViewById(R.id.sessions_scan_list_item_text_scan_status);
            viewHelper.scanData = (TextView) rowView.findViewById(R.id.sessions_scan_list_item_text_scan_data);
            rowView.setTag(viewHelper);
        } else {
            rowView = convertView;
            viewHelper = (ViewHelper) rowView.getTag();
        }

        Lead lead = getItem(position);

        String inOutStatus = lead.getInOutStat(Lead.SCAN_STAT_POS_IN_OUT_STATUS);
        StringBuilder data = new StringBuilder();
        // The name line joins the badge fields named by the event settings' first-name and
        // last-name columns with one space between them.
        data.append(lead.getBadgeField(eventSettings.getFirstNameAttendeeMetaColumn()))
                .append(" ")
                .append(lead.getBadgeField(eventSettings.getLastNameAttendeeMetaColumn()));

        // An id of -1 falls back to the lead's count, e.g. id -1 with count 7 shows "Scan #7",
        // while id 12 shows "Scan #12".
        viewHelper.scanTitle.setText(String.format("Scan #%d", lead.getId() != -1 ? lead.getId() : lead.getCount()));
        viewHelper.scanTime.setText(DateUtils.format(lead.getScanTimeStamp(), SCAN_DATE_FORMAT_PATTERN, eventSettings.getTimezone()));
        viewHelper.scanStatusText.setText(String.format("%s:", inOutStatus));

        // Status matching ignores case, and both IN and IN OVR get the enter icon. Any other
        // status clears the icon, so a recycled row does not keep the previous lead's drawable.
        if (inOutStatus.equalsIgnoreCase("IN") || inOutStatus.equalsIgnoreCase("IN OVR")) {
            viewHelper.scanStatusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.enter_icon));
        } else if (inOutStatus.equalsIgnoreCase("OUT")) {
            viewHelper.scanStatusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.exit_icon));
        } else if (inOutStatus.equalsIgnoreCase("DENIED")) {
            viewHelper.scanStatusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red_x_icon));
        } else {
            viewHelper.scanStatusIcon.setImageDrawable(null);
        }

        viewHelper.scanData.setText(data.toString());

        return rowView;
    }

    /**
     * Holds the row's child views so getView can fill them without repeated findViewById calls.
     */
    private class ViewHelper {
        TextView scanTitle;
        TextView scanTime;
        ImageView scanStatusIcon;
        TextView scanStatusText;
        TextView scanData;
    }
}
