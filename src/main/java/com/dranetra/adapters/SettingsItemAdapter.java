/*
 * Builds a settings row with an icon and a title for each SettingsItem, reading items by position
 * from the list given at construction. It ignores convertView and inflates a fresh row on every
 * call, so no view state carries over between items.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.SettingsItem;

import java.util.ArrayList;

public class SettingsItemAdapter extends ArrayAdapter<SettingsItem> {
    private Context context;
    /**
     * Same list that is passed to the superclass; getView indexes it directly rather than calling
     * getItem.
     */
    private ArrayList<SettingsItem> generalSettingsArrayList;

    public SettingsItemAdapter(Context context, ArrayList<SettingsItem> values) {
        super(context, R.layout.settings_item, values);
        this.context = context;
        this.generalSettingsArrayList = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SettingsItem settings = generalSettingsArrayList.get(position);
        View itemView = inflater.inflate(R.layout.settings_item, parent, false);
        ImageView settingsIcon = (ImageView) itemView.findViewById(R.id.settings_icon);
        // An icon value of -1 or lower means no icon, and the image view is made invisible so it
        // still keeps its space in the row.
        if (settings.getIcon() > -1) {
            settingsIcon.setImageResource(settings.getIcon());
        } else {
            settingsIcon.setVisibility(View.INVISIBLE);
        }
        TextView settingsName = (TextView) itemView.findViewById(R.id.settings_name);
        settingsName.setText(settings.getTitle());
        return itemView;
    }
}
