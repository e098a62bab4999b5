/*
 * Describes the outcome of one scan, built in one of two forms. The first constructor holds the
 * looked-up result (error, room, session validity, session and attendee), which only have getters;
 * the second holds the raw scan (sync status, direction, badge id, barcode data and timestamp),
 * which also have setters. Fields a constructor does not set keep Java defaults: null, 0 or false.
 * Neither constructor sets apiResponseTime or fromBackgroundSync; only their setters do.
 */
package com.dranetra.entities;

import java.io.Serializable;

public class ScanInOutResponse implements Serializable {

    // members
    private FeError feError;
    private Room room;
    private boolean sessionValid;
    private Session session;
    private RocAttendee attendee;
    private String scanSyncStatus;
    private String scanDirection;
    private String badgeId;
    private String barcodeData;
    private long scanTimestamp;
    private long apiResponseTime;
    private boolean fromBackgroundSync;


    /**
     * Leaves the scan fields null and scanTimestamp 0 until the setters fill them.
     */
    public ScanInOutResponse(FeError feError, Room room, boolean sessionValid, Session session, RocAttendee attendee) {

        this.feError = feError;
        this.room = room;
        this.sessionValid = sessionValid;
        this.session = session;
        this.attendee = attendee;

    }


    /**
     * Leaves feError, room, session and attendee null and sessionValid false; these have no
     * setters, so an instance built here never gains them.
     */
    public ScanInOutResponse(String scanSyncStatus, String scanDirection, String badgeId, String barcodeData, long scanTimestamp) {

        this.scanSyncStatus = scanSyncStatus;
        this.scanDirection = scanDirection;
        this.badgeId = badgeId;
        this.barcodeData = barcodeData;
        this.scanTimestamp = scanTimestamp;

    }


    public FeError getFeError() {

        return feError;

    }


    public Room getRoom() {

        return room;

    }


    public boolean getSessionValid() {

        return sessionValid;

    }


    public Session getSession() {

        return session;

    }


    public RocAttendee getAttendee() {

        return attendee;

    }


    public void setScanSyncStatus(String scanSyncStatus) {

        this.scanSyncStatus = scanSyncStatus;

    }


    public String getScanSyncStatus() {

        return scanSyncStatus;

    }


    public void setScanDirection(String scanDirection) {

        this.scanDirection = scanDirection;

    }


    public String getScanDirection() {

        return scanDirection;

    }


    public void setBadgeId(String badgeId) {

        this.badgeId = badgeId;

    }


    public String getBadgeId() {

        return badgeId;

    }


    public void setBarcodeData(String barcodeData) {

        this.barcodeData = barcodeData;

    }


    public String getBarcodeData() {

        return barcodeData;

    }


    public void setScanTimestamp(long scanTimestamp) {

        this.scanTimestamp = scanTimestamp;

    }


    public long getScanTimestamp() {

        return scanTimestamp;

    }


    /**
     * Stays 0 when never set.
     */
    public void setApiResponseTime(long apiResponseTime) {

        this.apiResponseTime = apiResponseTime;

    }


    public long getApiResponseTime() {

        return apiResponseTime;

    }


    public void setFromBackgroundSync(boolean fromBackgroundSync) {

        this.fromBackgroundSync = fromBackgroundSync;

    }


    public boolean getFromBackgroundSync() {

        return fromBackgroundSync;

    }

}
