/*
 * Serializable record of one temperature check for a badge: who, when, the pass result, the
 * reading and a sync date. The constructor takes everything except the names, which are filled in
 * later through their setters and stay null until then.
 */
package com.dranetra.entities;

import java.io.Serializable;

public class TemperatureRecording implements Serializable {

    private String firstName;
    private String lastName;
    private String badgeId;
    private long timestamp;
    private boolean temperatureCheckResult;
    private float temperatureCheckReading;
    private long syncDate;

    /**
     * Badge id, timestamp and reading have no setters, so they stay as built; the result and the
     * sync date can still change.
     */
    public TemperatureRecording(String badgeId, long timestamp, boolean temperatureCheckResult, float temperatureCheckReading, long syncDate) {
        this.badgeId = badgeId;
        this.timestamp = timestamp;
        this.temperatureCheckResult = temperatureCheckResult;
        this.temperatureCheckReading = temperatureCheckReading;
        this.syncDate = syncDate;
    }

    public String getBadgeId() {
        return badgeId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean getTemperatureCheckResult() {
        return temperatureCheckResult;
    }

    public void setTemperatureCheckResult(boolean temperatureCheckResult) {
        this.temperatureCheckResult = temperatureCheckResult;
    }

    public float getTemperatureCheckReading() {
        return temperatureCheckReading;
    }

    public long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(long syncDate) {
        this.syncDate = syncDate;
    }
}
