/*
 * Holds a session title with start and end times parsed from "yyyy-MM-dd HH:mm:ss" text read as
 * GMT, and formats either time through DateUtils for a given pattern and zone.
 */
package com.dranetra.entities;

import com.dranetra.utils.DateUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Session implements Serializable {

    // members
    private String sessionTitle;
    private Date sessionStartTime;
    private Date sessionEndTime;


    public Session(String sessionTitle, String sessionStartTime, String sessionEndTime) {

        this.sessionTitle = sessionTitle;
        ConvertStartEndTimes(sessionStartTime, sessionEndTime);

    }


    private void ConvertStartEndTimes(String sessionStartTimeText, String sessionEndTimeText) {

        DateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {

            // Both parses share one try: if the start text fails, the end is never parsed and both
            // stay null; if only the end fails, the start is kept.
            sessionStartTime = sourceDateFormat.parse(sessionStartTimeText);
            sessionEndTime = sourceDateFormat.parse(sessionEndTimeText);

        } catch (ParseException ex) {

            // display nothing in case of error

        }

    }


    public String getSessionTitle() {

        return sessionTitle;

    }


    public Date getSessionStartTime() {

        return sessionStartTime;

    }


    public String parseSessionStartTime(String pattern, TimeZone timeZone) {

        // Passes the zone's long US display name, not its ID, to DateUtils.format;
        // parseSessionEndTime does the same.
        return DateUtils.format(
                sessionStartTime,
                pattern,
                timeZone.getDisplayName(Locale.US));

    }


    public Date getSessionEndTime() {

        return sessionEndTime;

    }


    public String parseSessionEndTime(String pattern, TimeZone timeZone) {

        return DateUtils.format(
                sessionEndTime,
                pattern,
                timeZone.getDisplayName(Locale.US));

    }

}
