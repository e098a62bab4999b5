package com.dranetra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranetra.entities.EventSettings;

import java.util.Map;

/**
 * View for generating advanced view contents.
 * 
 */
public class AdvancedFieldView extends LinearLayout {

    private static final String TAG = AdvancedFieldView.class.getSimpleName();

    private EventSettings settings;

    public AdvancedFieldView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets event settings information and updates views
     * 
     * @param settings
     *            the event settings to set
     */
    public void setSettings(final EventSettings settings) {
        this.settings = settings;
        updateFields();
    }

    /**
     * Clear and re-add all entries based on the event settings information.
     */
    private void updateFields() {
        if (settings == null) {
            throw new IllegalStateException("settings object was not set.");
        }
        removeAllViews();
        final Map<String, String> fields = settings.getEventSettingsInfo();
        for (final String key : fields.keySet()) {
            final String value = fields.get(key);
            if (value != null) {
                addField(key, value);
            }
        }
    }

    /**
     * Adds a RelativeLayout showing a key and its value to parent
     * layout.
     * 
     * @param key
     *            Field name
     * @param value
     *            Current field value
     */
    private void addField(final String key, final String value) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout field = (RelativeLayout) inflater.inflate(
                com.dranetra.R.layout.advanced_settings_item, null);
        final TextView keyView = (TextView) field
                .findViewById(com.dranetra.R.id.advanced_settings_item_key);
        final TextView valueView = (TextView) field
                .findViewById(com.dranetra.R.id.advanced_settings_item_value);
        keyView.setText(key);
        valueView.setText(value);
        addView(field);
    }
}
