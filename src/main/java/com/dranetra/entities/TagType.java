package com.dranetra.entities;

/**
 * This enumeration class represents tag and tag value types.
 *
 */

public enum TagType {

    QUALIFIER,
    SURVEY_SINGLE,
    SURVEY_MULTI,
    /**
     * CHECK_BOX and OPEN_COMMENT are only produced by TagValue; Tag's constructor never yields
     * them.
     */
    CHECK_BOX,
    OPEN_COMMENT,
    DOCUMENT

}
