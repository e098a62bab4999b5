/*
 * Carries the result of a temperature-recording sync: an error object, the sync time, counts of
 * attendees screened in total, passed and failed, and a flag telling whether the sync ran in the
 * background.
 */
package com.dranetra.entities;

import java.io.Serializable;

public class LinkTemperatureRecordingResponse implements Serializable {

    private FeError feError;
    private long syncTime;
    private int totalScreenedAttendees;
    private int passScreenedAttendees;
    private int failScreenedAttendees;
    private boolean fromBackgroundSync;

    /**
     * syncTime arrives as an int and is widened into the long field. fromBackgroundSync is not set
     * here, so it reads false until setFromBackgroundSync is called.
     */
    public LinkTemperatureRecordingResponse(FeError feError, int syncTime, int totalScreenedAttendees, int passScreenedAttendees, int failScreenedAttendees) {
        this.feError = feError;
        this.syncTime = syncTime;
        this.totalScreenedAttendees = totalScreenedAttendees;
        this.passScreenedAttendees = passScreenedAttendees;
        this.failScreenedAttendees = failScreenedAttendees;
    }

    public FeError getFeError() {
        return feError;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public int getTotalScreenedAttendees() {
        return totalScreenedAttendees;
    }

    public int getPassScreenedAttendees() {
        return passScreenedAttendees;
    }

    public int getFailScreenedAttendees() {
        return failScreenedAttendees;
    }

    public void setFromBackgroundSync(boolean fromBackgroundSync) {
        this.fromBackgroundSync = fromBackgroundSync;
    }

    public boolean getFromBackgroundSync() {
        return this.fromBackgroundSync;
    }
}
