/*
 * Holds a named badge value with a sort order, and supplies a comparator that puts fields in
 * ascending sortOrder.
 */
package com.dranetra.entities;

import java.util.Comparator;

public class BadgeField {
    /**
     * Defaults to 0 until setSortOrder is called, so fields that were never given an order tie.
     */
    private int sortOrder;
    private String fieldName;
    private String fieldValue;

    public BadgeField(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

//---------------------------Comparator------------------------------------------------------------

    public static class BadgeFieldComparator implements Comparator<BadgeField> {
        @Override
        public int compare(BadgeField lhs, BadgeField rhs) {
            // Comparing explicitly instead of subtracting cannot overflow; for orders 2 and 5 it
            // returns -1.
            return lhs.getSortOrder() < rhs.getSortOrder() ? -1
                    : lhs.getSortOrder() > rhs.getSortOrder() ? 1
                    : 0;
        }

    }

}
