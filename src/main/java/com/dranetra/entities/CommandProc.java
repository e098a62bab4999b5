/*
 * Parses a command barcode into settings. processCmdBarcode splits the text on one delimiter
 * character and hands each piece to processCmd. processCmd matches the piece against the command
 * prefixes and stores the text that follows the prefix. Values start empty, and a later command of
 * the same kind overwrites an earlier one.
 */
package com.dranetra.entities;

public class CommandProc {
    public static final char DRANETRA_CMD_DELIMITER = '\r';
    public static final String DRANETRA_CMD_PREFIX = "SSTCMD1134\r";
    public static final String SST_CMD_PREFIX = "ELMCMD]";
    public static final char SST_CMD_DELIMITER = ']';
    public static final String CMD_REG_CODE = "AC";
    public static final String CMD_DEFAULT_PROFILE_FIRST = "PRFN";
    public static final String CMD_DEFAULT_PROFILE_LAST = "PRLN";
    public static final String CMD_ROOM_NAME = ">RM";
    public static final String CMD_CLEAR_ROOM = ">RD";

    private String regCode = "";
    private String defaultProfileFirstName = "";
    private String defaultProfileLastName = "";
    private String roomName = "";
    private boolean clearRoomFlag = false;

    public String getRegCode() {
        return regCode;
    }

    public String getDefaultProfileFirstName() {
        return defaultProfileFirstName;
    }

    public String getDefaultProfileLastName() {
        return defaultProfileLastName;
    }

    public String getRoomName() {
        return roomName;
    }

    public boolean getClearRoomFlag() {
        return clearRoomFlag;
    }

    // Splits the barcode on the escaped delimiter and applies every command in it
    public void processCmdBarcode (String cmdBarcode, char delimiter) {
        // The delimiter is escaped so that characters such as ']' match literally in the regex.
        // Pieces that match no prefix, such as a leading prefix word or an empty piece, are
        // ignored. For "ELMCMD]ACX1]>RMHall" with ']', this yields regCode "X1" and roomName
        // "Hall".
        String[] cmdArr = cmdBarcode.split(String.format("\\%c", delimiter ));
        for (int i = 0; i < cmdArr.length; ++i) {
            processCmd(cmdArr[i]);
        }
    }

    private void processCmd (String command) {
        if (command.startsWith(CMD_REG_CODE)) {
            regCode = command.substring(CMD_REG_CODE.length(), command.length());
            return;
        }
        if (command.startsWith(CMD_DEFAULT_PROFILE_FIRST)) {
            defaultProfileFirstName = command.substring(CMD_DEFAULT_PROFILE_FIRST.length(), command.length());
            return;
        }
        if (command.startsWith(CMD_DEFAULT_PROFILE_LAST)) {
            defaultProfileLastName = command.substring(CMD_DEFAULT_PROFILE_LAST.length(), command.length());
            return;
        }
        if (command.startsWith(CMD_ROOM_NAME)) {
            roomName = command.substring(CMD_ROOM_NAME.length(), command.length());
            return;
        }
        if (command.startsWith(CMD_CLEAR_ROOM)) {
            // Once set, the flag stays true for the life of this object, because no command clears
            // it.
            clearRoomFlag = true;
            return;
        }
    }

}
