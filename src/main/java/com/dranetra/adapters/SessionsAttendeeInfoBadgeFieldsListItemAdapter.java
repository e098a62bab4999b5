/*
 * Shows an attendee's badge fields as name and value pairs, one row per BadgeField, recycling rows
 * through a ViewHelper stored as the view's tag.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.BadgeField;

import java.util.List;

public class SessionsAttendeeInfoBadgeFieldsListItemAdapter extends ArrayAdapter<BadgeField> {
    private final Context context;

    public SessionsAttendeeInfoBadgeFieldsListItemAdapter(Context context, List<BadgeField> badgeFields) {
        super(context, R.layout.sessions_attendee_info_badge_fields_list_item, badgeFields);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;

        // A new row looks up both TextViews once. Later binds of a recycled row take them from the
        // tag instead of searching the view hierarchy again.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sessions_attendee_info_badge_fields_list_item, parent, false);
            viewHelper = new ViewHelper();
            viewHelper.fieldName = (TextView) convertView.findViewById(R.id.sessions_attendee_info_badge_fields_list_item_field_name);
            viewHelper.fieldValue = (TextView) convertView.findViewById(R.id.sessions_attendee_info_badge_fields_list_item_field_value);
            convertView.setTag(viewHelper);
        } else {
            viewHelper = (ViewHelper) convertView.getTag();
        }

        BadgeField badgeField = getItem(position);

        // Both texts are overwritten on every bind, so a recycled row never keeps the values of
        // the field it showed before.
        viewHelper.fieldName.setText(badgeField.getFieldName());
        viewHelper.fieldValue.setText(badgeField.getFieldValue());

        return convertView;
    }

    private class ViewHelper {
        TextView fieldName;
        TextView fieldValue;
    }
}
