/*
 * Represents one scanned attendee: a scan code, an optional numeric id, a map of extra field
 * values keyed by field type, and two lists of Field entries for the base and extended views.
 * Identity rests on the scan code alone, so equals and hashCode ignore the id, the map and the
 * lists.
 */
package com.dranetra.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Attendee {


    private String scanCode;

    /**
     * -1 stands for no id until setId is called.
     */
    private int id = -1;

    private Map<String, String> extendedFields = new HashMap<String, String>();

    private List<Field> baseViewFields = new ArrayList<>();

    private List<Field> extendedViewFields = new ArrayList<>();

    public Attendee(String scanCode, List<Field> baseViewFields, List<Field> extendedViewFields) {
        this.scanCode = scanCode;
        this.baseViewFields = baseViewFields;
        this.extendedViewFields = extendedViewFields;
    }

    /**
     * Replaces the empty default map with the caller's map, so later setField calls write into
     * that same map object.
     */
    public Attendee(String scanCode, Map<String, String> extendedFields, List<Field> baseViewFields, List<Field> extendedViewFields) {
        this(scanCode, baseViewFields, extendedViewFields);
        this.extendedFields = extendedFields;
    }

    public String getScanCode() {
        return scanCode;
    }

    public void setScanCode(String scanCode) {
        this.scanCode = scanCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getFields() {
        return extendedFields;
    }

    public void setField(String type, String text) {
        extendedFields.put(type, text);
    }

    public void setExtendedFields(Map<String, String> extendedFields) {
        this.extendedFields = extendedFields;
    }

    public List<Field> getBaseViewFields() {
        return baseViewFields;
    }

    public List<Field> getExtendedViewFields() {
        return extendedViewFields;
    }

    public String getField(String type){
        return extendedFields.get(type);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        Attendee attendee = (Attendee) object;

        // Two attendees whose scan codes are both null count as equal.
        if (scanCode != null ? !scanCode.equals(attendee.scanCode) : attendee.scanCode != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return scanCode != null ? scanCode.hashCode() : 0;
    }
}
