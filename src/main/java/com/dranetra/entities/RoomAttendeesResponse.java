/*
 * Carries an error code, error text and the list of room attendees from one response, keeping the
 * list reference as passed, with no copy or null check.
 */
package com.dranetra.entities;

import java.util.List;

public class RoomAttendeesResponse {

    // members
    private int errorCode;
    private String errorText;
    private List<RoomAttendee> roomAttendees;


    public RoomAttendeesResponse(int errorCode, String errorText, List<RoomAttendee> roomAttendees) {

        this.errorCode = errorCode;
        this.errorText = errorText;
        this.roomAttendees = roomAttendees;

    }


    public int getErrorCode() {

        return errorCode;

    }


    public String getErrorText() {

        return errorText;

    }


    public List<RoomAttendee> getRoomAttendees() {

        return roomAttendees;

    }

}
