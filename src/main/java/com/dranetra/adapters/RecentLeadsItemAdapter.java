/*
 * Renders recent leads as rows with an id label and a summary line, recycling rows through a
 * ViewHelper kept as the view's tag.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.Lead;

import java.util.List;

public class RecentLeadsItemAdapter extends ArrayAdapter<Lead> {
    private final Context context;
    /**
     * Passed unchanged to Lead.getStringBaseViewFields on every bind, together with the
     * empty-fields resource string.
     */
    private final boolean consignmentExhibitor;

    public RecentLeadsItemAdapter(Context context, List<Lead> leads, boolean consignmentExhibitor) {
        super(context, R.layout.recent_leads_item, leads);
        this.context = context;
        this.consignmentExhibitor = consignmentExhibitor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.recent_leads_item, parent, false);
            viewHelper = new ViewHelper();
            viewHelper.leadId = (TextView) convertView.findViewById(R.id.lead_id);
            viewHelper.leadStatus = (TextView) convertView.findViewById(R.id.lead_data);
            convertView.setTag(viewHelper);
        } else {
            viewHelper = (ViewHelper) convertView.getTag();
        }

        Lead lead = getItem(position);

        // A null item leaves a recycled row showing the previous lead's text.
        if (lead != null) {
            // The id gets a hash prefix, so a lead with id 42 shows as "#42".
            viewHelper.leadId.setText(String.format("#%s", String.valueOf(lead.getId())));
            // The summary text is built by Lead, and the placeholder string is read from resources
            // again on every bind.
            viewHelper.leadStatus.setText(lead.getStringBaseViewFields(context.getString(R.string.layout_event_page_recent_leads_base_fields_empty), consignmentExhibitor));
        }

        return convertView;
    }

    private class ViewHelper {
        TextView leadId;
        TextView leadStatus;
    }
}
