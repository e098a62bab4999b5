/*
 * Models a tag with its list of values and lets callers mark values as selected or unselected by
 * id. The constructor turns the numeric type code into a TagType. The static clone builds an
 * independent copy, cloning each value through TagValue.clone. The values list is held and handed
 * out by reference, so changes made through getValues, or to a list given to setValues, act on the
 * tag itself. Selection and equality both key on value ids, since TagValue compares only its id.
 */
package com.dranetra.entities;

import com.dranetra.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents one tag. The tag type is defined by {@link TagType}
 * enumeration. Each tag can have {@link TagValue} associated with it.
 *
 */
public class Tag implements Cloneable {

    /* CONSTANTS */
    private static final String TAG = "Tag";

    /**
     * Numeric type codes the constructor accepts; each one maps to the TagType constant of the
     * same name.
     */
    public static final int QUALIFIER = 1;
    public static final int SURVEY_SINGLE = 2;
    public static final int SURVEY_MULTI = 3;
    public static final int DOCUMENT = 4;

    /* FIELDS */
    private final long id;
    private final int serverId;
    private final int type;
    private final TagType tagType;
    private final String name;
    private boolean isHidden;
    private int reportType;
    private List<TagValue> tValues = new ArrayList<>();

    /* LIFECYCLE */

    public Tag(long id, int serverId, int type, String name, int reportType, int isHidden) {
        this.id = id;
        this.serverId = serverId;
        this.type = type;
        this.name = name;
        this.reportType = reportType;

        // Only 1 means hidden; 0, 2 or any other value gives false.
        this.isHidden = isHidden == 1;

        switch (this.type) {
            case QUALIFIER: {
                tagType = TagType.QUALIFIER;
                break;
            }

            case SURVEY_SINGLE: {
                tagType = TagType.SURVEY_SINGLE;
                break;
            }

            case SURVEY_MULTI: {
                tagType = TagType.SURVEY_MULTI;
                break;
            }

            case DOCUMENT: {
                tagType = TagType.DOCUMENT;
                break;
            }
            // An unknown code such as 0 or 5 leaves tagType null, while getType still returns the
            // raw code.
            default: {
                tagType = null;
                break;
            }
        }
    }

    /* GETTERS & SETTERS */
    public long getId() {
        return id;
    }

    public int getServerId() {
        return serverId;
    }

    public int getType() {
        return type;
    }

    public TagType getTagType() {
        return tagType;
    }

    public String getName() {
        return name;
    }

    public int getReportType() { return reportType; }

    public void setReportType(int reportType) { this.reportType = reportType; }

    public boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public void addValue(TagValue value) {
        tValues.add(value);
    }

    /**
     * A null list is ignored and the current values stay; otherwise the given list itself becomes
     * the tag's storage.
     */
    public void setValues(List<TagValue> values) {
        if (values != null) {
            tValues = values;
        }
    }

    /**
     * @return All values associated with this tag
     */
    public List<TagValue> getValues() {
        return tValues;
    }

    /**
     * Marks TagValue as selected
     *
     * @param id value id
     * @param comment value comment
     */
    public void selectTagValue(int id, String comment) {
        LoggerFactory.obtainLogger(TAG).d("selectTagValue# id = " + id + ", comment = " + comment);
        TagValue tagValue = selectTagValue(id, comment, true);
        LoggerFactory.obtainLogger(TAG).d("selectTagValue# tagValue " + tagValue + " selected");
    }

    /**
     * Marks value as unselected
     *
     * @param id value id
     */
    public void unselectTagValue(int id) {
        LoggerFactory.obtainLogger(TAG).d("unselectTagValue# id = " + id);
        // Passes an empty comment, so unselecting also clears any comment the value held.
        TagValue tagValue = selectTagValue(id, "", false);
        LoggerFactory.obtainLogger(TAG).d("unselectTagValue# tagValue " + tagValue + " selected");
    }

    /**
     * Updates only the first value whose id matches and returns it, or returns null when none
     * does; a null comment leaves the old comment untouched.
     */
    private TagValue selectTagValue(int id, String comment, boolean selected) {
        for (TagValue tagValue : getValues()) {
            if (tagValue.getId() == id) {
                tagValue.setSelected(selected);
                if (comment != null) {
                    tagValue.setComment(comment);
                }
                return tagValue;
            }
        }

        return null;
    }

    private TagValue getValueById(long id) {
        for (TagValue tagValue : getValues()) {
            if (tagValue.getId() == id) {
                return tagValue;
            }
        }

        return null;
    }

    /**
     * @return cloned tag
     */
    public static Tag clone(Tag tag) {
        // The hidden flag is turned back into the 1 or 0 the constructor expects, so the copy
        // keeps it.
        Tag clone = new Tag(tag.getId(), tag.getServerId(), tag.getType(),
                tag.getName(), tag.getReportType(), tag.getIsHidden() ? 1 : 0);
        // tValues
        for (TagValue value : tag.getValues()) {
            // Each value is cloned, so selecting values on the copy does not touch the source tag.
            clone.addValue(TagValue.clone(value));
        }

        return clone;
    }

    /* EQUALS & HASH & TO_STRING */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tag tag = (Tag) o;

        if (id != tag.id) return false;
        // Name, type and flags take no part in equality. Since TagValue equality is by id, two
        // tags match when their ids agree and their values have the same ids in the same order.
        if (tValues != null ? !tValues.equals(tag.tValues) : tag.tValues != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int; for id 4294967297 the high and low words are both 1, so
        // the xor gives 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (tValues != null ? tValues.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Tag{" +
                "id=" + id +
                "; name='" + name + '\'' +
                "; type=" + type +
                "; serverId=" + serverId +
                "; tagType=" + tagType +
                "; reportType=" + reportType +
                "; tValues=" + tValues +
                '}';
    }
}
