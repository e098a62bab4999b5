/*
 * Holds the result of one attendee lookup: badge error details, picture URL, scan code and badge
 * fields, plus up to three optional records built from flat constructor arguments. Each of the
 * original location, updated location and temperature screening is created only when its matching
 * found flag is true, so that field stays null otherwise. duplicateInScan and exitBeforeEntry
 * compare a caller's room id against the room and IN/OUT direction of the two locations.
 * Timestamps in both nested classes are parsed from "yyyy-MM-dd HH:mm:ss" text read as GMT, and
 * unreadable text leaves the Date null.
 */
package com.dranetra.entities;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RocAttendee implements Serializable {

    // members
    private int badgeDataErrorCode;
    private String badgeDataErrorMessage;
    private String pictureUrl;
    private String scanCode;
    /**
     * Stored as passed, not copied, so later changes to the caller's map show through
     * getBadgeFields.
     */
    private Map<String,String> badgeFields;
    /**
     * The found flags are kept next to the objects, and the checks below test the flags rather
     * than testing the objects for null.
     */
    private boolean originalLocationFound;
    private AttendeeLocation originalLocation;
    private boolean updatedLocationFound;
    private AttendeeLocation updatedLocation;
    private boolean temperatureScreeningFound;
    private TemperatureScreening temperatureScreening;


    /**
     * Arguments for a group whose found flag is false are ignored, so any room id, name, direction
     * or time may be passed for it.
     */
    public RocAttendee(
            int badgeDataErrorCode,
            String badgeDataErrorMessage,
            String pictureUrl,
            String scanCode,
            Map<String,String> badgeFields,
            boolean originalLocationFound,
            int originalRoomId,
            String originalRoomName,
            String originalScanDirection,
            String originalScanTime,
            boolean updatedLocationFound,
            int updatedRoomId,
            String updatedRoomName,
            String updatedScanDirection,
            String updatedScanTime,
            boolean temperatureScreeningFound,
            boolean temperatureScreeningResult,
            int temperatureScreeningReading,
            String temperatureScreeningTimestamp

    ) {

        this.badgeDataErrorCode = badgeDataErrorCode;
        this.badgeDataErrorMessage = badgeDataErrorMessage;
        this.pictureUrl = pictureUrl;
        this.originalLocationFound = originalLocationFound;
        this.updatedLocationFound = updatedLocationFound;
        this.temperatureScreeningFound = temperatureScreeningFound;
        this.scanCode = scanCode;
        this.badgeFields = badgeFields;

        if (originalLocationFound) {
            originalLocation = new AttendeeLocation(
                    originalRoomId,
                    originalRoomName,
                    originalScanDirection,
                    originalScanTime);
        }

        if (updatedLocationFound) {
            updatedLocation = new AttendeeLocation(
                    updatedRoomId,
                    updatedRoomName,
                    updatedScanDirection,
                    updatedScanTime);
        }

        if (temperatureScreeningFound) {
            temperatureScreening = new TemperatureScreening(
                    temperatureScreeningResult,
                    temperatureScreeningReading,
                    temperatureScreeningTimestamp);
        }

    }


    /**
     * Returns true only when both locations exist, both are in roomId and both directions read IN,
     * ignoring case. Example: roomId 5 with original (5, "in") and updated (5, "IN") gives true;
     * updated (5, "OUT"), either room 6, or a missing location gives false.
     */
    public boolean duplicateInScan(int roomId) {

        // Both flags must be true before either object is dereferenced, because each location is
        // null when its flag is false.
        if (originalLocationFound && updatedLocationFound) {

            // check if room id is the same
            if (roomId == originalLocation.roomId && roomId == updatedLocation.roomId) {

                // check if original location and updated location scan directions are in 'IN'
                // scan direction
                if (
                        originalLocation.scanDirection.equalsIgnoreCase("IN")
                            &&
                        updatedLocation.scanDirection.equalsIgnoreCase("IN")) {

                    return true;

                }

            }

        }

        // Reached for a missing location, a different room or any direction other than IN.
        return false;

    }


    /**
     * True when the updated scan is an OUT in roomId with no prior scan there that counts as an
     * entry. With no original, or an original in another room, an OUT in roomId is enough: roomId
     * 3, original (7, "IN"), updated (3, "out") gives true. With the original in roomId, both
     * scans must be OUT: original (3, "IN"), updated (3, "OUT") gives false.
     */
    public boolean exitBeforeEntry(int roomId) {

        // Every branch reads updatedLocation, which the constructor sets only when
        // updatedLocationFound is true.
        if (!originalLocationFound) {

            // check if room id is the same & scan direction is OUT
            return (roomId == updatedLocation.roomId
                    &&
                    updatedLocation.scanDirection.equalsIgnoreCase("OUT"));

        } else {

            // check if original location and room is different
            if (originalLocation.roomId != roomId) {

                // check if room id is the same & scan direction is OUT
                return (roomId == updatedLocation.roomId
                        &&
                        updatedLocation.scanDirection.equalsIgnoreCase("OUT"));

            } else {

                // check if room id is the same & original and updated scan directions are OUT
                return (roomId == updatedLocation.roomId
                        &&
                        originalLocation.scanDirection.equalsIgnoreCase("OUT")
                        &&
                        updatedLocation.scanDirection.equalsIgnoreCase("OUT"));

            }

        }

    }


    public int getBadgeDataErrorCode() {

        return badgeDataErrorCode;

    }


    public String getBadgeDataErrorMessage() {

        return badgeDataErrorMessage;

    }


    public String getPictureUrl() {

        return pictureUrl;

    }


    public String getScanCode() {

        return scanCode;

    }


    public Map<String, String> getBadgeFields() {

        return badgeFields;

    }


    public AttendeeLocation getOriginalLocation() {

        return originalLocation;

    }


    public AttendeeLocation getUpdatedLocation() {

        return updatedLocation;

    }


    public TemperatureScreening getTemperatureScreening() {

        return temperatureScreening;

    }


    /**
     * A non-static inner class, so each instance keeps a reference to its enclosing RocAttendee,
     * and serializing it also writes that RocAttendee, which is Serializable too.
     */
    public class TemperatureScreening implements Serializable {

        // members
        private boolean temperatureScreeningResult;
        private int temperatureScreeningReading;
        /**
         * Null when the timestamp text could not be parsed; requiresTemperatureCheck treats that
         * as needing a new check.
         */
        private Date temperatureScreeningTimestamp;


        public TemperatureScreening(
                boolean temperatureScreeningResult,
                int temperatureScreeningReading,
                String temperatureScreeningTimestamp) {

            this.temperatureScreeningResult = temperatureScreeningResult;
            this.temperatureScreeningReading = temperatureScreeningReading;
            // The only place the timestamp is set, since the class has no setter.
            ConvertScanTime(temperatureScreeningTimestamp);

        }


        private void ConvertScanTime(String temperatureScreeningTimestamp) {

            // A new formatter per call; with the GMT zone, a time of 10:30:00 in the text is taken
            // as 10:30 GMT whatever the device's default zone, whereas without setTimeZone it
            // would be read in the default zone.
            DateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            try {

                // On ParseException the field stays null; DateFormat.parse reads from the start of
                // the text, so characters after the seconds are not required to match.
                this.temperatureScreeningTimestamp = sourceDateFormat.parse(temperatureScreeningTimestamp);

            } catch (ParseException ex) {

                // display nothing in case of error

            }

        }


        /**
         * 86400000 ms is 24 hours. A screening at 08:00 GMT requires a new check from 08:00 GMT
         * the next day, inclusive. A screening whose time could not be read requires one too.
         */
        public boolean requiresTemperatureCheck() {

            // Only the epoch milliseconds of the current time are used, so the Calendar's default
            // zone does not affect the comparison.
            Calendar currentDateTime = Calendar.getInstance();
            return temperatureScreeningTimestamp == null || ((temperatureScreeningTimestamp.getTime() + 86400000) <= currentDateTime.getTimeInMillis());

        }


        public boolean getTemperatureScreeningResult() {

            return temperatureScreeningResult;

        }


        public int getTemperatureScreeningReading() {

            return temperatureScreeningReading;

        }


        public Date getTemperatureScreeningTimestamp() {

            return temperatureScreeningTimestamp;

        }

    }


    /**
     * Also a non-static inner class; one instance describes a single scan: room id and name,
     * direction text and parsed time.
     */
    public class AttendeeLocation implements Serializable {

        // members
        private int roomId;
        private String roomName;
        /**
         * Compared case-insensitively with "IN" and "OUT" by the checks in RocAttendee; any other
         * text matches neither.
         */
        private String scanDirection;
        /**
         * Null when the scan time text could not be parsed.
         */
        private Date scanTime;

        public AttendeeLocation(
                int roomId,
                String roomName,
                String scanDirection,
                String scanTime) {

            this.roomId = roomId;
            this.roomName = roomName;
            this.scanDirection = scanDirection;

            ConvertScanTime(scanTime);

        }


        private void ConvertScanTime(String scanTime) {

            DateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            try {

                // Same GMT parsing as TemperatureScreening; a failed parse leaves scanTime null
                // while the room fields are still set.
                this.scanTime = sourceDateFormat.parse(scanTime);

            } catch (ParseException ex) {

                // display nothing in case of error

            }

        }


        public int getRoomId() {

            return roomId;

        }


        public String getRoomName() {

            return roomName;

        }


        public String getScanDirection() {

            return scanDirection;

        }


        public Date getScanTime() {

            return scanTime;

        }

    }

}
