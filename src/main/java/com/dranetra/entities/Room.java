/*
 * Tracks one room's capacity figures and selection state, with a last reset time parsed from GMT
 * text. The constructor and UpdateRoomCapacity both store the max and current counts and then call
 * CalculateCapacity, so the available and percentage values stay in step with them.
 * RoomNameComparator orders rooms by name, ignoring case.
 */
package com.dranetra.entities;

import com.dranetra.utils.DateUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Room implements Serializable {

    // members
    private int roomId;
    private String roomName;
    private int maxCapacity;
    private int currentCapacity;
    private Date lastCapacityResetTime;
    private int availableCapacity;
    private int percentageCapacity;
    private boolean isSelected;


    public Room(int roomId, String roomName, int maxCapacity, int currentCapacity) {

        this.roomId = roomId;
        this.roomName = roomName;
        this.maxCapacity = maxCapacity;
        this.currentCapacity = currentCapacity;
        // Starts at the epoch, so lastCapacityResetTime is never null: the only other assignments
        // are a successful parse or the same epoch fallback.
        lastCapacityResetTime = new Date(0);

        CalculateCapacity();

    }


    public void UpdateRoomCapacity(int maxCapacity, int currentCapacity) {

        this.maxCapacity = maxCapacity;
        this.currentCapacity = currentCapacity;

        CalculateCapacity();

    }


    /**
     * Available is max minus current and may go negative, e.g. max 50, current 60 gives -10.
     * Percentage uses integer division, so max 80, current 37 gives 3700 / 80 = 46. When
     * maxCapacity is 0 or less the percentage is not recomputed and keeps its previous value, 0
     * for a new room.
     */
    private void CalculateCapacity() {

        availableCapacity = maxCapacity - currentCapacity;

        if (maxCapacity > 0) {

            percentageCapacity = (100 * currentCapacity) / maxCapacity;

        }

    }


    private void ConvertLastCapacityResetTime(String lastCapacityResetTimeString) {

        DateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {

            lastCapacityResetTime = sourceDateFormat.parse(lastCapacityResetTimeString);

        } catch (ParseException ex) {

            // Unreadable text falls back to the epoch rather than null, unlike the other GMT
            // parsers in these entities.
            lastCapacityResetTime = new Date(0);

        }

    }


    public int getRoomId() {

        return roomId;

    }


    public String getRoomName() {

        return roomName;

    }


    public int getMaxCapacity() {

        return maxCapacity;

    }


    public int getCurrentCapacity() {

        return currentCapacity;

    }


    public int getAvailableCapacity() {

        return availableCapacity;

    }


    public int getPercentageCapacity() {

        return percentageCapacity;

    }


    public void setIsSelected(boolean isSelected) {

        this.isSelected = isSelected;

    }


    public boolean getIsSelected() {

        return isSelected;

    }


    public void setLastCapacityResetTime(String lastCapacityResetTimeString) {

        ConvertLastCapacityResetTime(lastCapacityResetTimeString);

    }


    public Date getLastCapacityResetTime() {

        return lastCapacityResetTime;

    }


    public String parseLastCapacityResetTime(String pattern, TimeZone timeZone) {

        // Passes the zone's long US display name, not its ID, to DateUtils.format.
        return DateUtils.format(
                lastCapacityResetTime,
                pattern,
                timeZone.getDisplayName(Locale.US));

    }


    public static class RoomNameComparator implements Comparator<Room> {

        @Override
        public int compare(Room room1, Room room2) {

            // Case-insensitive comparison reduced to -1, 0 or 1; names that differ only in case
            // compare equal.
            if (room1.getRoomName().compareToIgnoreCase(room2.getRoomName()) < 0) {

                return -1;

            } else if (room1.getRoomName().compareToIgnoreCase(room2.getRoomName()) > 0) {

                return 1;

            } else {

                return 0;

            }

        }

    }

}
