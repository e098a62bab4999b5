/*
 * Per-room scanner settings: scan mode flags, scan type, beeper type and volume, display and
 * polling switches, and temperature recording options. The static constants give the allowed
 * string values and bit flags; the two-argument constructor fills every option from them and from
 * SessionsDatabase constants, while the long constructor takes every value as given. scanMode is a
 * bit set changed through addScanMode and removeScanMode, and the other options are plain get/set
 * pairs with no validation. toString renders every field into one string.
 */
package com.dranetra.entities;

import com.dranetra.db.SessionsDatabase;

public class RocSettings {

    /**
     * Defaults copied into new instances by the two-argument constructor; changing them changes
     * the starting values of every RocSettings built that way.
     */
    public static final boolean DEMO_MODE = false;
    public static final boolean TEMPERATURE_RECORDING_MODE = false;
    public static final boolean SHOW_API_RESPONSE_TIME = false;
    public static final boolean POLL_STATUS_FREQUENCY_INCREASE = true;
    public static final String BEEPER_TYPE_NORMAL = "NORMAL";
    public static final String BEEPER_TYPE_ERROR = "ERROR";
    public static final String BEEPER_TYPE_OFF = "OFF";
    public static final String BEEPER_VOLUME_LOW = "LOW";
    public static final String BEEPER_VOLUME_MEDIUM = "MEDIUM";
    public static final String BEEPER_VOLUME_HIGH = "HIGH";
    /**
     * Bit flags combined into scanMode. DEFAULT is 0, so it marks the absence of other modes
     * rather than a bit of its own; 0x02, 0x04 and 0x08 are separate bits, so any mix can be held,
     * e.g. PICTURE plus TEMPERATURE is 0x0A.
     */
    public static final byte SCAN_MODE_DEFAULT = 0x00;
    public static final byte SCAN_MODE_PICTURE = 0x02;
    public static final byte SCAN_MODE_ACCESS_CONTROL = 0x04;
    public static final byte SCAN_MODE_TEMPERATURE = 0x08;
    /**
     * Expected values for scanType; setScanType does not check against them.
     */
    public static final String SCAN_TYPE_IN_OUT = "IN_OUT";
    public static final String SCAN_TYPE_IN_ONLY = "IN_ONLY";
    public static final String SCAN_TYPE_OUT_ONLY = "OUT_ONLY";

    // members
    private int roomId;
    private String roomName;
    /**
     * Bit set of SCAN_MODE_* flags; test one mode by masking, e.g. (getScanMode() &
     * SCAN_MODE_PICTURE) != 0, because an equality test fails once more than one flag is set.
     */
    private byte scanMode;
    private String scanType;
    private String beeperType;
    private String beeperVolume;
    private boolean pollStatusFrequencyIncrease;
    private boolean demoMode;
    private boolean showApiResponseTime;
    private boolean temperatureRecordingMode;
    /**
     * Units, pass/fail mode and threshold start from SessionsDatabase constants, whose values are
     * defined there.
     */
    private String temperatureRecordingUnits;
    private String temperatureRecordingPassFailMode;
    private float temperatureRecordingPassFailThreshold;


    /**
     * Starts with no scan mode bits, IN_OUT scanning, a NORMAL beeper at LOW volume and the static
     * defaults for the switches.
     */
    public RocSettings(int roomId, String roomName) {

        // save room id and room name
        this.roomId = roomId;
        this.roomName = roomName;

        // set default values
        scanMode = SCAN_MODE_DEFAULT;
        scanType = SCAN_TYPE_IN_OUT;
        beeperType = BEEPER_TYPE_NORMAL;
        beeperVolume = BEEPER_VOLUME_LOW;
        pollStatusFrequencyIncrease = POLL_STATUS_FREQUENCY_INCREASE;
        demoMode = DEMO_MODE;
        showApiResponseTime = SHOW_API_RESPONSE_TIME;
        temperatureRecordingMode = TEMPERATURE_RECORDING_MODE;
        temperatureRecordingUnits = SessionsDatabase.TEMPERATURE_RECORDING_UNITS_TYPE_FAHRENHEIT;
        temperatureRecordingPassFailMode = SessionsDatabase.TEMPERATURE_RECORDING_PASS_FAIL_MODE_AUTOMATIC;
        temperatureRecordingPassFailThreshold = SessionsDatabase.TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD_VALUE;

    }


    /**
     * Takes every field as given, with no check that strings match the constants or that scanMode
     * holds only known bits.
     */
    public RocSettings(
            int roomId,
            String roomName,
            byte scanMode,
            String scanType,
            String beeperType,
            String beeperVolume,
            boolean pollStatusFrequencyIncrease,
            boolean demoMode,
            boolean showApiResponseTime,
            boolean temperatureRecordingMode,
            String temperatureRecordingUnits,
            String temperatureRecordingPassFailMode,
            float temperatureRecordingPassFailThreshold) {

        this.roomId = roomId;
        this.roomName = roomName;
        this.scanMode = scanMode;
        this.scanType = scanType;
        this.beeperType = beeperType;
        this.beeperVolume = beeperVolume;
        this.pollStatusFrequencyIncrease = pollStatusFrequencyIncrease;
        this.demoMode = demoMode;
        this.showApiResponseTime = showApiResponseTime;
        this.temperatureRecordingMode = temperatureRecordingMode;
        this.temperatureRecordingUnits = temperatureRecordingUnits;
        this.temperatureRecordingPassFailMode = temperatureRecordingPassFailMode;
        this.temperatureRecordingPassFailThreshold = temperatureRecordingPassFailThreshold;

    }


    public int getRoomId() {

        return roomId;

    }


    public void setRoomId(int roomId) {

        this.roomId = roomId;

    }


    public String getRoomName() {

        return roomName;

    }


    public void setRoomName(String roomName) {

        this.roomName = roomName;

    }


    public byte getScanMode() {

        return scanMode;

    }


    /**
     * ORs one known flag into scanMode; adding a flag that is already set changes nothing.
     * Example: 0x00, add PICTURE gives 0x02, then add TEMPERATURE gives 0x0A. The byte cast is
     * needed because | promotes to int. A value that is not exactly one of the four constants,
     * such as a combined 0x06, matches no case and is ignored.
     */
    public void addScanMode(byte scanMode) {

        switch (scanMode) {

            // OR with 0 leaves scanMode as it is, so adding DEFAULT does not clear the other
            // modes.
            case SCAN_MODE_DEFAULT:
                this.scanMode = (byte) (this.scanMode | SCAN_MODE_DEFAULT);
                break;

            case SCAN_MODE_PICTURE:
                this.scanMode = (byte) (this.scanMode | SCAN_MODE_PICTURE);
                break;

            case SCAN_MODE_ACCESS_CONTROL:
                this.scanMode = (byte) (this.scanMode | SCAN_MODE_ACCESS_CONTROL);
                break;

            case SCAN_MODE_TEMPERATURE:
                this.scanMode = (byte) (this.scanMode | SCAN_MODE_TEMPERATURE);
                break;

        }

    }


    /**
     * Clears one known flag with AND NOT. Example: 0x0A, remove PICTURE gives 0x08; removing a
     * flag that is not set changes nothing. Unknown or combined values are ignored, as in
     * addScanMode.
     */
    public void removeScanMode(byte scanMode) {

        switch (scanMode) {

            // ~0 is all ones, so removing DEFAULT leaves scanMode unchanged; returning to 0x00
            // takes removing each set flag.
            case SCAN_MODE_DEFAULT:
                this.scanMode = (byte) (this.scanMode & ~SCAN_MODE_DEFAULT);
                break;

            case SCAN_MODE_PICTURE:
                this.scanMode = (byte) (this.scanMode & ~SCAN_MODE_PICTURE);
                break;

            case SCAN_MODE_ACCESS_CONTROL:
                this.scanMode = (byte) (this.scanMode & ~SCAN_MODE_ACCESS_CONTROL);
                break;

            case SCAN_MODE_TEMPERATURE:
                this.scanMode = (byte) (this.scanMode & ~SCAN_MODE_TEMPERATURE);
                break;

        }

    }


    public String getScanType() {

        return scanType;

    }


    /**
     * Stores any string, including null; nothing here checks it against SCAN_TYPE_*.
     */
    public void setScanType(String scanType) {

        this.scanType = scanType;

    }


    public String getBeeperType() {

        return beeperType;

    }


    /**
     * Stores any string; BEEPER_TYPE_* are the values this class defines for it.
     */
    public void setBeeperType(String beeperType) {

        this.beeperType = beeperType;

    }


    public String getBeeperVolume() {

        return beeperVolume;

    }


    /**
     * Likewise not checked against BEEPER_VOLUME_*.
     */
    public void setBeeperVolume(String beeperVolume) {

        this.beeperVolume = beeperVolume;

    }


    public boolean getPollStatusFrequencyIncrease() {

        return pollStatusFrequencyIncrease;

    }


    public void setPollStatusFrequencyIncrease(boolean pollStatusFrequencyIncrease) {

        this.pollStatusFrequencyIncrease = pollStatusFrequencyIncrease;

    }


    public boolean getDemoMode() {

        return demoMode;

    }


    public void setDemoMode(boolean demoMode) {

        this.demoMode = demoMode;

    }


    public boolean getShowApiResponseTime() {

        return showApiResponseTime;

    }


    public void setShowApiResponseTime(boolean showApiResponseTime) {

        this.showApiResponseTime = showApiResponseTime;

    }


    public boolean getTemperatureRecordingMode() {

        return temperatureRecordingMode;

    }


    public void setTemperatureRecordingMode(boolean temperatureRecordingMode) {

        this.temperatureRecordingMode = temperatureRecordingMode;

    }


    public String getTemperatureRecordingUnits() {

        return temperatureRecordingUnits;

    }


    public void setTemperatureRecordingUnits(String temperatureRecordingUnits) {

        this.temperatureRecordingUnits = temperatureRecordingUnits;

    }


    public String getTemperatureRecordingPassFailMode() {

        return temperatureRecordingPassFailMode;

    }


    public void setTemperatureRecordingPassFailMode(String temperatureRecordingPassFailMode) {

        this.temperatureRecordingPassFailMode = temperatureRecordingPassFailMode;

    }


    public float getTemperatureRecordingPassFailThreshold() {

        return temperatureRecordingPassFailThreshold;

    }


    /**
     * Stored as given, with no range check.
     */
    public void setTemperatureRecordingPassFailThreshold(float temperatureRecordingPassFailThreshold) {

        this.temperatureRecordingPassFailThreshold = temperatureRecordingPassFailThreshold;

    }


    @Override
    public String toString() {

        // Each pair is name='value' written straight after the previous one with no separator,
        // e.g. RocSettings{roomId='5'roomName='Hall'scanMode='10'...}; scanMode prints as a signed
        // decimal byte.
        return "RocSettings{"
                + "roomId='" + roomId + '\''
                + "roomName='" + roomName + '\''
                + "scanMode='" + scanMode + '\''
                + "scanType='" + scanType + '\''
                + "beeperType='" + beeperType + '\''
                + "beeperVolume='" + beeperVolume + '\''
                + "pollStatusFrequencyIncrease='" + pollStatusFrequencyIncrease + '\''
                + "demoMode='" + demoMode + '\''
                + "showApiResponseTime='" + showApiResponseTime + '\''
                + "temperatureRecordingMode='" + temperatureRecordingMode + '\''
                + "temperatureRecordingUnits='" + temperatureRecordingUnits + '\''
                + "temperatureRecordingPassFailMode='" + temperatureRecordingPassFailMode + '\''
                + "temperatureRecordingPassFailThreshold='" + temperatureRecordingPassFailThreshold + '\''
                + '}';

    }

}
