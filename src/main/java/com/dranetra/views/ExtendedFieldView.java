/*
 * Builds a vertical list of rows for one lead: a scan-date row with an optional sync-status label
 * comes first, followed by one key/value row per field in either the base or the extended field
 * list. setLead stores the lead together with its context and rebuilds the list, while setMode
 * switches the field list and rebuilds again. Values containing "@" or web prefixes become
 * underlined rows that launch a send or view intent through the stored activity. A placeholder row
 * is added when no field qualifies, or when only a badge field without the "SST" prefix was shown.
 */
package com.dranetra.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranetra.entities.Event;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.TypeMode;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.DateUtils;

/**
 * View for generating extended view contents.
 * 
 */
public class ExtendedFieldView extends LinearLayout {

    private static final String TAG = "ExtendedFieldView";

    /**
     * Month abbreviation, two-digit day, year, the literal word "at", and 12-hour time with
     * seconds and an AM/PM marker.
     */
    private static final String SCAN_DATE_FORMAT_PATTERN = "MMM dd, yyyy 'at' h:mm:ss a";

    /**
     * Defaults to EXTENDED, so until setMode is called updateFields reads the extended field list.
     */
    private TypeMode mode = TypeMode.EXTENDED;

    /**
     * Displayed contents are based on this lead.
     */
    private Lead lead;
    /**
     * If non-null, allows fields containing email addresses to be clickable and
     * functioning.
     */
    private Activity activity;
    /**
     * Event reference
     */
    private Event event;

    /**
     * When it is non-null, its timezone is used to format the scan date; otherwise DateUtils is
     * called without a timezone.
     */
    private EventSettings eventSettings;

    /**
     * When true, only badge id, first name and last name fields are shown.
     */
    private boolean consignmentExhibitor;
    /**
     * When true, the sync-status label stays invisible.
     */
    private boolean scannedLead;

    /**
     * OnClickListener for clickable email TextViews.
     */
    private OnClickListener emailOnClickListener = new OnClickListener() {

        @Override
        public void onClick(final View view) {
            // Clicks are ignored until an activity has been supplied through setLead or setMode.
            if (activity != null) {
                final String subject = event.getName();
                final String email = ((TextView) view).getText().toString();
                final String[] recipients = {email};
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The recipient and subject extras are only added for non-empty strings; the
                // subject gets the "Email from Show: " prefix.
                if (recipients[0] != "" && recipients[0].length() > 0) {
                    intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                }
                if (subject != null && subject != "" && subject.length() > 0) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Email from Show: " + subject);
                }
                activity.startActivity(intent);
            }
        }
    };

    /**
     * OnClickListener for clickable URL TextViews.
     */
    private OnClickListener urlOnClickListener = new OnClickListener() {

        @Override
        public void onClick(final View view) {
            if (activity != null) {
                final String url = ((TextView) view).getText().toString();
                final String formattedUrl = (url.startsWith("www.")) ? "http://" + url : url;
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(formattedUrl));
                activity.startActivity(intent);
            }
        }
    };

    public ExtendedFieldView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets Lead to display extended view contents for.
     * 
     * @param lead
     *            Lead reference
     * @param activity
     *            Activity reference
     * @param event
     *            Event reference
     * @param eventSettings
     *            Event settings reference
     * @param consignmentExhibitor
     *            is consignment exhibitor state
     * @param scannedLead
     *            is scanned lead
     */
    public void setLead(final Lead lead, final Activity activity, final Event event,
            final EventSettings eventSettings, final boolean consignmentExhibitor,
            final boolean scannedLead) {
        // updateFields throws when lead is null, so setLead has to run before setMode.
        this.lead = lead;
        this.activity = activity;
        this.event = event;
        this.eventSettings = eventSettings;
        this.consignmentExhibitor = consignmentExhibitor;
        this.scannedLead = scannedLead;
        updateFields();
    }

    /**
     * Set type mode
     * 
     * @param mode
     *            the type mode to set
     */
    public void setMode(final TypeMode mode, final Activity activity, final Event event) {
        this.mode = mode;
        this.activity = activity;
        this.event = event;
        updateFields();
    }

    /**
     * Get type mode
     * 
     * @return the type mode
     */
    public TypeMode getMode() {
        return mode;
    }

    /**
     * Clear and re-add all field views based on Lead's fields.
     */
    private void updateFields() {
        LoggerFactory.obtainLogger(TAG).d("updateFields#");
        if (lead == null) {
            throw new IllegalStateException("Lead was not set.");
        }
        removeAllViews();

        // isNoField stays true while no row has been added, and isOnlyBaseFieldBadge stays true
        // while every added row came from a badge field.
        boolean isNoField = true;
        boolean isOnlyBaseFieldBadge = true;
        // whether the last badge field seen starts with "SST"
        boolean isSstBadge = true;

        // The scan-date row is always added first, even when a placeholder follows it.
        addScanDateField();
        if (mode.equals(TypeMode.SIPMLE)) {
            LoggerFactory.obtainLogger(TAG).d("updateFields# SIMPLE lead.getBaseViewFields() = "
                    + lead.getBaseViewFields());
            for (final Field field : lead.getBaseViewFields()) {
                final String value = lead.getField(field.getColumnName());
                // In simple mode a blank value is skipped entirely.
                if (value != null && !"".equals(value.trim())) {
                    if (consignmentExhibitor) {
                        if (field.isBadgeIdField() || field.isFirstNameField()
                                || field.isLastNameField()) {
                            addField(field.getColumnName(), value.trim());
                        } else {
                            // A field not shown does not count as shown below.
                            continue;
                        }
                    } else {
                        addField(field.getColumnName(), value.trim());
                    }

                    if (field.isBadgeIdField()) {
                        isNoField = false;
                        isSstBadge = value.startsWith("SST");
                    } else {
                        isNoField = false;
                        isOnlyBaseFieldBadge = false;
                    }
                }
            }
        } else {
            LoggerFactory.obtainLogger(TAG).d("updateFields# EXTENDED lead.getExtendedViewFields() = "
                    + lead.getExtendedViewFields());
            // An empty extended list yields the scan-date row and a placeholder, and the method
            // returns early.
            if (lead.getExtendedViewFields().isEmpty()) {
                addEmptyField();
                return;
            }
            for (final Field field : lead.getExtendedViewFields()) {
                final String value = lead.getField(field.getColumnName());
                // In extended mode only null values are skipped, so blank values still produce
                // rows; addField clears the hint for these.
                if (value != null) {
                    if (consignmentExhibitor) {
                        if (field.isBadgeIdField() || field.isFirstNameField()
                                || field.isLastNameField()) {
                            addField(field.getColumnName(), value.trim());
                        } else {
                            // A field not shown does not count as shown below.
                            continue;
                        }
                    } else {
                        addField(field.getColumnName(), value.trim());
                    }

                    if (field.isBadgeIdField()) {
                        isNoField = false;
                        isSstBadge = value.startsWith("SST");
                    } else {
                        isNoField = false;
                        isOnlyBaseFieldBadge = false;
                    }
                }
            }
        }

        // Worked example: when only the badge field has a value and it is "ABC123",
        // isOnlyBaseFieldBadge stays true and isSstBadge becomes false, so a placeholder follows
        // the badge row. With a badge such as "SST01", no placeholder is added.
        if (isNoField) {
            addEmptyField();
        } else if (isOnlyBaseFieldBadge && !isSstBadge) {
            addEmptyField();
        }
    }

    /**
     * Add empty field
     */
    private void addEmptyField() {
        // Inflates the same item layout that addField uses, but hides the field part and shows the
        // empty-contents part.
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout field = (RelativeLayout) inflater.inflate(
                com.dranetra.R.layout.extended_field_item, null);
        // layout with field contents
        final View linearLayoutWithFields = field
                .findViewById(com.dranetra.R.id.extended_field_linear_layout);
        linearLayoutWithFields.setVisibility(GONE);
        // layout with empty contents.
        final View emptyFieldLayout = field
                .findViewById(com.dranetra.R.id.extended_field_fields_empty);
        emptyFieldLayout.setVisibility(VISIBLE);
        addView(field);
    }

    /**
     * Add scan date TextView to parent layout
     */
    private void addScanDateField() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout field = (RelativeLayout) inflater.inflate(
                com.dranetra.R.layout.scan_date_field_item, null);
        final TextView valueView = (TextView) field
                .findViewById(com.dranetra.R.id.scan_date_field_value);
        final TextView syncView = (TextView) field
                .findViewById(com.dranetra.R.id.scan_date_field_sync_status);
        if (eventSettings != null) {
            final String formattedDate = DateUtils.format(lead.getScanTimeStamp(),
                    SCAN_DATE_FORMAT_PATTERN, eventSettings.getTimezone());
            valueView.setText(formattedDate);
        } else {
            final String formattedDate = DateUtils.format(lead.getScanTimeStamp(),
                    SCAN_DATE_FORMAT_PATTERN);
            valueView.setText(formattedDate);
        }
        // INVISIBLE keeps the label's space in the layout; only leads that were not just scanned
        // show a status.
        syncView.setVisibility(INVISIBLE);
        if (!scannedLead) {
            syncView.setVisibility(VISIBLE);
            // A sync date of 0 is shown as pending in orange; any other value is shown as synced
            // in green.
            if (lead.getSyncDate() == 0) {
                syncView.setTextColor(getResources().getColor(com.dranetra.R.color.ColorOrange));
                syncView.setText(getResources().getString(
                        com.dranetra.R.string.activity_lead_page_pending));
            } else {
                syncView.setTextColor(getResources().getColor(com.dranetra.R.color.ColorGreen));
                syncView.setText(getResources().getString(
                        com.dranetra.R.string.activity_lead_page_synced));
            }
        }
        addView(field);
    }

    /**
     * Adds a RelativeLayout consisting of a key TextView and a value TextView to parent
     * layout.
     * 
     * @param columnName
     *            Field name
     * @param value
     *            Current field value
     */
    private void addField(final String columnName, final String value) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout field = (RelativeLayout) inflater.inflate(
                com.dranetra.R.layout.extended_field_item, null);

        final TextView fieldName = (TextView) field
                .findViewById(com.dranetra.R.id.extended_field_key);
        fieldName.setText(columnName);
        final TextView fieldValue = (TextView) field
                .findViewById(com.dranetra.R.id.extended_field_value);
        fieldValue.setText(value);
        // This is reached only for blank values, which occur in extended mode; any hint set by the
        // layout is replaced with an empty one.
        if (value.trim().equals("")) {
            fieldValue.setHint("");
        }

        // bind events for e-mail links
        if (value.contains("@")) {
            // This adds underline to the textView
            fieldValue.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            fieldValue.setClickable(true);
            fieldValue.setOnClickListener(emailOnClickListener);
        }
        // and for URL links
        if (value.contains("http://") || value.contains("www.")) {
            // This adds underline to the textview
            fieldValue.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            fieldValue.setClickable(true);
            fieldValue.setOnClickListener(urlOnClickListener);
        }

        addView(field);
    }
}
