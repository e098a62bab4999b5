/*
 * Holds one value of a tag: its display text, a derived kind, and the mutable selection state and
 * comment that Tag updates. Identity is the id alone; equals and hashCode ignore everything else,
 * while clone copies every field, including selection and comment.
 */
package com.dranetra.entities;

/**
 * This class represents one value that belongs to a {@link Tag}.
 * The values of a tag are available from {@link Tag#getValues()}.
 *
 */
public class TagValue implements Cloneable {


    /* CONSTANTS */
    public static final int CHECK_BOX = 1;
    public static final int OPEN_COMMENT = 2;


    /* FIELDS */
    private final int id;
    private final int serverId;
    private final int type;
    private final String value;
    private final TagType valueType;
    private String comment;
    private boolean isSelected = false;


    /* LIFECYCLE */
    public TagValue(int id, int serverId, int type, String value) {
        this.id = id;
        this.serverId = serverId;
        this.type = type;
        this.value = value;

        // Only code 2 yields OPEN_COMMENT; 1 and any unknown code fall back to CHECK_BOX.
        if (type == OPEN_COMMENT) {
            this.valueType = TagType.OPEN_COMMENT;
        } else {
            this.valueType = TagType.CHECK_BOX;
        }

        // Starts empty rather than null, so toString and callers see an empty comment until one is
        // set.
        this.comment = "";
    }


    /* GETTERS & SETTERS */
    public int getId() {
        return id;
    }

    public int getServerId() {
        return serverId;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public TagType getValueType() {
        return valueType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }


    /* EQUALS & HASH & TO_STRING */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TagValue tagValue = (TagValue) o;

        // Two values with the same id are equal even if their selection or comment differ, and
        // list equality in Tag relies on this.
        return id == tagValue.id;
    }

    @Override
    public int hashCode() {
        // Uses the id directly, matching equals.
        return id;
    }

    @Override
    public String toString() {
        return "TagValue{" +
                "id=" + id +
                "; serverId=" + serverId +
                "; type=" + type +
                "; value='" + value + '\'' +
                "; comment='" + comment + '\'' +
                "; valueType=" + valueType +
                "; isSelected=" + isSelected +
                '}';
    }

    /**
     * @return cloned TagValue
     */
    public static TagValue clone(TagValue tagValue) {
        TagValue clone = new TagValue(tagValue.getId(),
                tagValue.getServerId(),
                tagValue.getType(),
                tagValue.getValue());
        // The constructor resets selection and comment, so both are copied afterwards.
        clone.setSelected(tagValue.isSelected());
        clone.setComment(tagValue.getComment());
        return clone;
    }
}
