/*
 * Describes one attendee data column as an immutable value: its position, name, editability and
 * badge field number. Its name-matching helpers find first- and last-name columns by substring.
 * EventSettings.getEventSettingsInfo reads the column name and badge number to list the fields.
 */
package com.dranetra.entities;

public class Field {

    private static final String TAG = "Field";

    private final int order;
    private final String columnName;
    private final boolean isEditable;
    /**
     * A value below 0 counts as unset in EventSettings.getEventSettingsInfo. When every field is
     * unset, that method numbers the fields by position.
     */
    private final int badgeField;

    public Field(int order, String columnName, int isEditable, int badgeField) {
        this.order = order;
        this.columnName = columnName;
        // Any non-zero int means editable.
        this.isEditable = (isEditable != 0);
        this.badgeField = badgeField;
    }

    public int getOrder() {
        return order;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * A field that cannot be edited is treated as the badge id field.
     */
    public boolean isBadgeIdField() {
        return !isEditable;
    }

    public boolean isFirstNameField() {
        String lowerCasedColumnName = columnName.toLowerCase();
        // Case-insensitive substring match. Any name containing "first" already passes, e.g.
        // "FirstName", while "fname" catches names without it.
        if (lowerCasedColumnName.contains("first")
                || lowerCasedColumnName.contains("firstname")
                || lowerCasedColumnName.contains("fname")
                || lowerCasedColumnName.contains("first_name")
                || lowerCasedColumnName.contains("first name")) {
            return true;
        }
        return false;
    }
    public boolean isLastNameField() {
        String lowerCasedColumnName = columnName.toLowerCase();
        // Same rule with "last" and "lname", e.g. "Last_Name" passes.
        if (lowerCasedColumnName.contains("last")
                || lowerCasedColumnName.contains("lastname")
                || lowerCasedColumnName.contains("lname")
                || lowerCasedColumnName.contains("last_name")
                || lowerCasedColumnName.contains("last name")) {
            return true;
        }
        return false;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public int getBadgeField() {
        return badgeField;
    }

    @Override
    public String toString() {
        return "Field{" +
                "order=" + order +
                "; columnName='" + columnName + '\'' +
                "; isEditable=" + isEditable +
                "; badgeField=" + badgeField +
                '}';
    }
}
