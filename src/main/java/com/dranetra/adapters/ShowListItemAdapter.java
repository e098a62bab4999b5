/*
 * Lists events by name, with a single status line that combines a type label and the event's date
 * range. The label and its colour depend on the event type, and any type other than past or future
 * is shown as current. Child views are cached in a holder stored on the row's tag.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.Event;
import com.dranetra.utils.DateUtils;

import java.util.List;

public class ShowListItemAdapter extends ArrayAdapter<Event> {

    private static final String EVENT_LIST_DATE_PARTIAL_FORMAT_PATTERN = "dd";
    private static final String EVENT_LIST_DATE_FULL_FORMAT_PATTERN = "dd MMM yyyy";
    private Context context;

    public ShowListItemAdapter(Context context, List<Event> events) {
        super(context, R.layout.show_list_item, events);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout parameters declared on the XML root element
            // are not applied to the row.
            convertView = inflater.inflate(R.layout.show_list_item, null);

            viewHelper = new ViewHelper();
            viewHelper.eventName = (TextView) convertView.findViewById(R.id.show_list_name);
            viewHelper.eventStatus = (TextView) convertView.findViewById(R.id.show_list_status);
            convertView.setTag(viewHelper);
        } else {
            viewHelper = (ViewHelper) convertView.getTag();
        }
        Event event = getItem(position);
        if (event != null) {
            viewHelper.eventName.setText(event.getName());

            String status;
            // The final else covers CURRENT and any other type, so every bound event gets a label
            // and a colour.
            if (event.getType() == Event.Type.PAST) {
                status = getContext().getResources().getString(R.string.layout_show_list_event_past);
                viewHelper.eventStatus.setTextColor(context.getResources().getColor(R.color.ColorGrayDark));
            } else if (event.getType() == Event.Type.FUTURE) {
                status = getContext().getResources().getString(R.string.layout_show_list_event_future);
                viewHelper.eventStatus.setTextColor(context.getResources().getColor(R.color.ColorOrange));
            } else {
                status = getContext().getResources().getString(R.string.layout_show_list_event_current);
                viewHelper.eventStatus.setTextColor(context.getResources().getColor(R.color.ColorGreen));
            }

            String startDate;
            // Only months are compared here: when they match, the start shows just its day, e.g.
            // 03 Mar to 05 Mar 2024 gives "03 - 05 Mar 2024".
            if (event.getStartDate().getMonth() == event.getEndDate().getMonth()) {
                startDate = DateUtils.format(event.getStartDate(), EVENT_LIST_DATE_PARTIAL_FORMAT_PATTERN);
            } else {
                startDate = DateUtils.format(event.getStartDate(), EVENT_LIST_DATE_FULL_FORMAT_PATTERN);
            }

            // Produces the label, a comma with two spaces, then the range, e.g. "<label>,  03 - 05
            // Mar 2024".
            String text = new StringBuilder()
                    .append(status)
                    .append(",  ")
                    .append(startDate)
                    .append(" - ")
                    .append(DateUtils.format(event.getEndDate(), EVENT_LIST_DATE_FULL_FORMAT_PATTERN))
                    .toString();
            viewHelper.eventStatus.setText(text);
        }
        return convertView;
    }

    /**
     * Static holder for the name and status text views, cached at inflation.
     */
    private static class ViewHelper {
        TextView eventName;
        TextView eventStatus;
    }
}
