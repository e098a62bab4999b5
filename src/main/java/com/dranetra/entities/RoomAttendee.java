/*
 * Pairs a badge id with a scan time parsed from "yyyy-MM-dd HH:mm:ss" text read as GMT.
 */
package com.dranetra.entities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RoomAttendee {

    // members
    private String badgeId;
    private Date scanTime;


    public RoomAttendee(String badgeId, String scanTimeString) {

        this.badgeId = badgeId;
        ConvertScanTime(scanTimeString);

    }


    private void ConvertScanTime(String scanTimeText) {

        DateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {

            // On ParseException scanTime stays null while badgeId is still set, so callers of
            // getScanTime must allow for null.
            scanTime = sourceDateFormat.parse(scanTimeText);

        } catch (ParseException ex) {

            // display nothing in case of error

        }

    }


    public String getBadgeId() {

        return badgeId;

    }


    public Date getScanTime() {

        return scanTime;

    }

}
