package com.dranetra.entities;

import com.dranetra.utils.DateUtils;

import java.util.Comparator;
import java.util.Date;

/**
 * A show this device has joined. Token, key, name, event id, dates, reload-image flag and device
 * nickname come from the server; the database version, download and sync times are local state.
 * The type is set in memory by the screens that sort events and is not stored.
 */
public class Event {

    public enum Type { PAST, CURRENT, FUTURE }

    private String token;
    private String key;
    private String name;
    private int eventId;
    private Date startDate;
    private Date endDate;
    private int dbVersion;
    private long dbSyncTime;
    private long dbDownloadTime;
    private boolean reloadImage;
    private String deviceNickname;
    private Type type;

    public Event(String token, String key, String name, int eventId, Date startDate, Date endDate) {
        this.token = token;
        this.key = key;
        this.name = name;
        this.eventId = eventId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getEventId() {
        return eventId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    /**
     * Date(0) when the leads were never synced.
     */
    public Date getDbSyncTime() {
        return new Date(dbSyncTime);
    }

    public void setDbSyncTime(long dbSyncTime) {
        this.dbSyncTime = dbSyncTime;
    }

    /**
     * Date(0) when the database was never downloaded.
     */
    public Date getDbDownloadTime() {
        return new Date(dbDownloadTime);
    }

    public void setDbDownloadTime(long dbDownloadTime) {
        this.dbDownloadTime = dbDownloadTime;
    }

    public boolean isReloadImage() {
        return reloadImage;
    }

    public void setReloadImage(boolean reloadImage) {
        this.reloadImage = reloadImage;
    }

    /**
     * Null when the server sent none; the stored nickname is then kept.
     */
    public String getDeviceNickname() {
        return deviceNickname;
    }

    public void setDeviceNickname(String deviceNickname) {
        this.deviceNickname = deviceNickname;
    }

    /**
     * Scanning is allowed up to the end of the show's last day, as the server dated it.
     */
    public boolean isScanningExpired() {
        return System.currentTimeMillis() > DateUtils.endOfDay(endDate).getTime();
    }

    @Override
    public String toString() {
        return "Event{" +
                "token=" + token +
                "; name=" + name +
                "; eventId=" + eventId +
                "; startDate=" + startDate +
                "; endDate=" + endDate +
                "; dbVersion=" + dbVersion +
                "; dbSyncTime=" + dbSyncTime +
                "; dbDownloadTime=" + dbDownloadTime +
                "; reloadImage=" + reloadImage +
                "; deviceNickname=" + deviceNickname +
                '}';
    }

    /**
     * Most recently ended first.
     */
    public static class PastComparator implements Comparator<Event> {
        @Override
        public int compare(Event event1, Event event2) {
            return event2.getEndDate().compareTo(event1.getEndDate());
        }
    }

    /**
     * Most recently started first; of two started together, the one ending sooner.
     */
    public static class CurrentComparator implements Comparator<Event> {
        @Override
        public int compare(Event event1, Event event2) {
            int result = event2.getStartDate().compareTo(event1.getStartDate());
            return result != 0 ? result : event1.getEndDate().compareTo(event2.getEndDate());
        }
    }

    /**
     * Soonest first.
     */
    public static class FutureComparator implements Comparator<Event> {
        @Override
        public int compare(Event event1, Event event2) {
            return event1.getStartDate().compareTo(event2.getStartDate());
        }
    }
}
