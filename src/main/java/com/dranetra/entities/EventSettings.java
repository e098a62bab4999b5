/*
 * Holds one event's badge-scanning settings, loaded as strings from
 * DataBaseManager.getEventSettings() in the constructor, or filled with built-in defaults when
 * there is no manager or no stored row. Values stay as the stored strings, and the getters convert
 * them on every call: hex pairs become single chars, decimal strings become ints, and "1" flags
 * become booleans. getEventSettingsInfo builds a label-to-value map for display and, when a
 * manager was given, adds the field list from DataBaseManager.getAllFields(). There are no
 * setters, so changed settings need a new EventSettings.
 */
package com.dranetra.entities;

import com.dranetra.activities.BaseActivity;
import com.dranetra.db.DataBaseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventSettings {

    /**
     * Keys of the map returned by getEventSettings(). The constructor matches each stored key
     * against these exact strings, so a key spelled any other way is ignored.
     */
    private final String DELIMITER = "delimiter";
    private final String ID_FIELD = "id_field";
    private final String ENCRYPTION_KEY = "encryption_key";
    private final String ENCRYPT_CHAR = "encrypt_char";
    private final String PADDING_CHAR = "padding_char";
    private final String START_CHAR = "start_char";
    private final String END_CHAR = "end_char";
    private final String IGNORE_CHARS = "ignore_chars";
    private final String BADGE_PRIORITY = "badge_priority";
    private final String ID_NUMERIC_ONLY = "id_numeric_only";
    private final String BADGE_ENCODING = "badge_encoding";
    private final String SYMBOLOGY_CODE39 = "symbology_code_39";
    private final String SYMBOLOGY_CODE128 = "symbology_code_128";
    private final String SYMBOLOGY_AZTEC = "symbology_aztec";
    private final String SYMBOLOGY_PDF417 = "symbology_pdf417";
    private final String SYMBOLOGY_DATAMATRIX = "symbology_datamatrix";
    private final String SYMBOLOGY_QR = "symbology_qr";
    private final String AUTOPOP = "autopop";
    private final String TIMEZONE = "event_timezone";
    private final String FIRST_NAME_ATTENDEE_META_COLUMN = "col_first_name";
    private final String LAST_NAME_ATTENDEE_META_COLUMN = "col_last_name";

    /**
     * Human-readable labels used as the keys of the map that getEventSettingsInfo returns.
     */
    private final String DELIMITER_VERBOSE = "Delimiter";
    private final String ID_FIELD_VERBOSE = "Id Field";
    private final String ENCRYPTION_KEY_VERBOSE = "Encryption Key";
    private final String ENCRYPT_CHAR_VERBOSE = "Encrypt Char";
    private final String PADDING_CHAR_VERBOSE = "Padding Char";
    private final String START_CHAR_VERBOSE = "Start Char";
    private final String END_CHAR_VERBOSE = "End Char";
    private final String IGNORE_CHARS_VERBOSE = "Ignore Chars";
    private final String BADGE_PRIORITY_VERBOSE = "Badge Priority";
    private final String ID_NUMERIC_ONLY_VERBOSE = "Id Numeric Only";
    private final String BADGE_ENCODING_VERBOSE = "Badge Encoding";
    private final String SYMBOLOGIES_VERBOSE = "Symbologies";
    private final String SYMBOLOGY_CODE39_VERBOSE = "Code 39";
    private final String SYMBOLOGY_CODE128_VERBOSE = "Code 128";
    private final String SYMBOLOGY_AZTEC_VERBOSE = "Aztec";
    private final String SYMBOLOGY_PDF417_VERBOSE = "Pdf417";
    private final String SYMBOLOGY_DATAMATRIX_VERBOSE = "Datamatrix";
    private final String SYMBOLOGY_QR_VERBOSE = "Qr";
    private final String AUTOPOP_VERSOBSE = "AutoPop Mode";
    private final String FIELD_NAMES_VERBOSE = "Field Names";
    private final String BADGE_FIELDS_VERBOSE = "Badge Fields";
    private final String TIMEZONE_VERBOSE = "Timezone";
    private final String FIRST_NAME_ATTENDEE_META_COLUMN_VERBOSE = "First Name Column";
    private final String LAST_NAME_ATTENDEE_META_COLUMN_VERBOSE = "Last Name Column";

    /**
     * Named codes for badge_priority, which getBadgePriority reads as a decimal int.
     */
    public static final int BADGE_PRIORITY_SERVER_FIRST = 0;
    public static final int BADGE_PRIORITY_BARCODE_ONLY = 1;
    public static final int BADGE_PRIORITY_LOCAL_ONLY = 2;
    public static final int BADGE_PRIORITY_LOCAL_FIRST = 3;
    public static final int BADGE_PRIORITY_FAVOUR_SERVER_NO_BARCODE =  4;
    public static final int BADGE_PRIORITY_FAVOUR_LOCAL_NO_BARCODE = 5;

    /**
     * Named codes for badge_encoding, which getBadgeEncoding reads as a decimal int.
     */
    public static final int BADGE_ENCODING_WINDOWS1252 = 0;
    public static final int BADGE_ENCODING_UTF8 = 1;

    /**
     * Settings are kept as raw strings from storage or from the defaults. Each char setting holds
     * two hex digits, e.g. "1F" for padding_char.
     */
    private String delimiter;
    private String id_field;
    private String encryption_key;
    private String encrypt_char;
    private String padding_char;
    private String start_char;
    private String end_char;
    private String ignore_chars;
    private String badge_priority;
    private String id_numeric_only; //0 or 1
    private String badge_encoding;
    private String symbology_code39; //0 or 1
    private String symbology_code128; //0 or 1
    private String symbology_aztec; //0 or 1
    private String symbology_pdf417; //0 or 1
    private String symbology_datamatrix; //0 or 1
    private String symbology_qr; //0 or 1
    private String autoPop; //0 or 1
    private String timezone;
    private String firstNameAttendeeMetaColumn;
    private String lastNameAttendeeMetaColumn;

    /**
     * Raw key-to-value rows from storage. It stays null when the constructor received a null
     * manager.
     */
    private Map<String,String> settingsMap;
    /**
     * Set only when the manager is non-null, so getEventSettingsInfo can fetch the field list
     * later. While it is null, that method leaves the field entries out.
     */
    private DataBaseManager dbManager = null;

    public EventSettings(DataBaseManager dbManager) {
        if (dbManager != null) {
            settingsMap = dbManager.getEventSettings();
            this.dbManager = dbManager;
        }

        // Stored rows are used only if there are any: a null manager or an empty map falls through
        // to the defaults below. The null check comes first, so settingsMap, which is still null
        // in that case, is never dereferenced.
        if (dbManager != null &&  !this.settingsMap.isEmpty()) {

            // Preset before the loop so the timezone has a value even when there is no
            // event_timezone row. A stored row overwrites it.
            timezone = "America/Montreal";

            // Each stored key sets at most one field and unknown keys are skipped. A field whose
            // key has no row stays null, except timezone.
            for (String current : settingsMap.keySet()) {
                if (current.equals(DELIMITER)) {
                    delimiter = settingsMap.get(current);
                } else if (current.equals(ID_FIELD)){
                    id_field = settingsMap.get(current);
                } else if (current.equals(ENCRYPTION_KEY)) {
                    encryption_key = settingsMap.get(current);
                } else if (current.equals(ENCRYPT_CHAR)) {
                    encrypt_char = settingsMap.get(current);
                } else if (current.equals(PADDING_CHAR)) {
                    padding_char = settingsMap.get(current);
                } else if (current.equals(START_CHAR)) {
                    start_char = settingsMap.get(current);
                } else if (current.equals(END_CHAR)) {
                    end_char = settingsMap.get(current);
                } else if (current.equals(IGNORE_CHARS)) {
                    ignore_chars = settingsMap.get(current);
                } else if (current.equals(BADGE_PRIORITY)) {
                    badge_priority = settingsMap.get(current);
                } else if (current.equals(ID_NUMERIC_ONLY)) {
                    id_numeric_only = settingsMap.get(current);
                } else if (current.equals(BADGE_ENCODING)) {
                    badge_encoding = settingsMap.get(current);
                } else if (current.equals(SYMBOLOGY_CODE39)) {
                    symbology_code39 = settingsMap.get(current);
                } else if (current.equals(SYMBOLOGY_CODE128)) {
                    symbology_code128 = settingsMap.get(current);
                } else if (current.equals(SYMBOLOGY_AZTEC)) {
                    symbology_aztec = settingsMap.get(current);
                } else if (current.equals(SYMBOLOGY_PDF417)) {
                    symbology_pdf417 = settingsMap.get(current);
                } else if (current.equals(SYMBOLOGY_DATAMATRIX)) {
                    symbology_datamatrix = settingsMap.get(current);
                } else if (current.equals(SYMBOLOGY_QR)) {
                    symbology_qr = settingsMap.get(current);
                } else if (current.equals(AUTOPOP)) {
                    autoPop = settingsMap.get(current);
                } else if (current.equals(TIMEZONE)) {
                    timezone = settingsMap.get(current);
                } else if (current.equals(FIRST_NAME_ATTENDEE_META_COLUMN)) {
                    firstNameAttendeeMetaColumn = settingsMap.get(current);
                } else if (current.equals(LAST_NAME_ATTENDEE_META_COLUMN)) {
                    lastNameAttendeeMetaColumn = settingsMap.get(current);
                }
            }
        } else {
            //platform defaults
            delimiter = "00";
            // The defaults use the same string formats as stored rows: hex pairs for the char
            // settings, decimal for id_field, and "1" or "0" for flags.
            id_field = "1";
            encryption_key = "0123456789ABCDEF";
            encrypt_char = "00";
            padding_char = "1F";
            start_char = "00";
            end_char = "00";
            // Six two-digit hex pairs, the full length that getIgnoreChars reads.
            ignore_chars = "000000000000";
            // These come from BaseActivity, so they must be decimal strings that getBadgePriority
            // and getBadgeEncoding can parse.
            badge_priority = BaseActivity.DEFAULT_SETTINGS_BADGE_PRIORITY;
            id_numeric_only = "1";
            badge_encoding = BaseActivity.DEFAULT_SETTINGS_BADGE_ENCODING;
            symbology_code39 = "1";
            symbology_code128 = "1";
            symbology_aztec = "1";
            symbology_pdf417 = "1";
            symbology_datamatrix = "1";
            symbology_qr = "1";
            autoPop = "0";
            timezone = "America/Montreal";
            // Empty rather than null, so the getters and the info map return a string either way.
            firstNameAttendeeMetaColumn = "";
            lastNameAttendeeMetaColumn = "";
        }
    }

    /**
     * Values are the raw stored strings, not the parsed forms. The one exception is the six
     * symbology flags, which are combined into a single list of enabled names.
     */
    public Map<String, String> getEventSettingsInfo() {
        Map<String, String> result = new HashMap<>();
        result.put(BADGE_PRIORITY_VERBOSE, badge_priority);
        result.put(DELIMITER_VERBOSE, delimiter);
        result.put(ID_FIELD_VERBOSE, id_field);
        result.put(START_CHAR_VERBOSE, start_char);
        result.put(END_CHAR_VERBOSE, end_char);
        result.put(IGNORE_CHARS_VERBOSE, ignore_chars);
        result.put(ENCRYPT_CHAR_VERBOSE, encrypt_char);
        result.put(PADDING_CHAR_VERBOSE, padding_char);
        result.put(ID_NUMERIC_ONLY_VERBOSE, id_numeric_only);
        result.put(BADGE_ENCODING_VERBOSE, badge_encoding);

        // Names are joined in a fixed order with Code 39 first. For example, with all six enabled,
        // as in the defaults, the value is "Code 39,Code 128,Aztec,Pdf417,Datamatrix,Qr".
        String symbologies = "";

        if (symbology_code39.equals("1")) {
            symbologies += SYMBOLOGY_CODE39_VERBOSE;
        }
        if (symbology_code128.equals("1")) {
            symbologies += "," + SYMBOLOGY_CODE128_VERBOSE;
        }
        if (symbology_aztec.equals("1")) {
            symbologies += "," + SYMBOLOGY_AZTEC_VERBOSE;
        }
        if (symbology_pdf417.equals("1")) {
            symbologies += "," + SYMBOLOGY_PDF417_VERBOSE;
        }
        if (symbology_datamatrix.equals("1")) {
            symbologies += "," + SYMBOLOGY_DATAMATRIX_VERBOSE;
        }
        if (symbology_qr.equals("1")) {
            symbologies += "," + SYMBOLOGY_QR_VERBOSE;
        }

        result.put(SYMBOLOGIES_VERBOSE, symbologies);
        result.put(AUTOPOP_VERSOBSE, autoPop);
        result.put(TIMEZONE_VERBOSE, timezone);
        result.put(FIRST_NAME_ATTENDEE_META_COLUMN_VERBOSE, firstNameAttendeeMetaColumn);
        result.put(LAST_NAME_ATTENDEE_META_COLUMN_VERBOSE, lastNameAttendeeMetaColumn);

        // Without a manager, the Field Names and Badge Fields entries are missing from the map,
        // not empty.
        if (dbManager == null) {
            return result;
        }
        List<Field> dbFields = dbManager.getAllFields();

        String fieldNames = "";
        String badgeFields = "";
        // use the stored badge field numbers if any field has one, otherwise number by position
        boolean useBadgeFieldNum = false;
        // A single field with a badge number of 0 or more switches every field to its stored
        // number, including fields whose own number is negative.
        for (Field f : dbFields) {
            if (f.getBadgeField() >= 0) {
                useBadgeFieldNum = true;
                break;
            }
        }

        // Both lists stay aligned by index and use ", " between entries. For example, fields A and
        // B with no badge numbers give "A, B" and "1, 2".
        for (int i = 0; i < dbFields.size(); i++) {
            if (i > 0) {
                fieldNames += ", ";
                badgeFields += ", ";
            }
            fieldNames += dbFields.get(i).getColumnName();
            if (useBadgeFieldNum) {
                badgeFields += dbFields.get(i).getBadgeField();
            } else {
                badgeFields += String.valueOf(i+1);
            }
        }

        result.put(FIELD_NAMES_VERBOSE, fieldNames);
        result.put(BADGE_FIELDS_VERBOSE, badgeFields);

        return result;
    }

    /**
     * Parses two hex digits into one char, e.g. "2C" gives ','. Non-hex or null input makes
     * Integer.parseInt throw NumberFormatException.
     */
    public char getDelimiter() { //hex to char
        return (char) Integer.parseInt(delimiter, 16);
    }

    /**
     * id_field is parsed as decimal, unlike the hex char settings.
     */
    public int getIdField() {return Integer.parseInt(id_field, 10);}

    /**
     * Same hex-pair conversion as getDelimiter.
     */
    public char getStartChar() {
        return (char) Integer.parseInt(start_char, 16);
    }

    public char getEndChar() {
        return (char) Integer.parseInt(end_char, 16);
    }

    /**
     * Reads up to six chars from consecutive hex pairs. For example, "0D0A" gives a carriage
     * return, a line feed and four zero chars. A trailing odd digit is dropped, and slots past the
     * end of the string keep the zero char that a new array starts with.
     */
    public char[] getIgnoreChars() { //hex to char
        char[] result = new char[6];
        for (int i=0; i<6; i++) {
            String temp;
            // Both digits of pair i must exist before the substring is taken, so a short string
            // cannot throw here.
            if (i*2 + 1 < ignore_chars.length()) {
                temp = ignore_chars.substring(i * 2, i * 2 + 2);
                result[i] = (char) Integer.parseInt(temp, 16);
            }
        }
        return result;
    }

    /**
     * Same hex-pair conversion as getDelimiter, applied to encrypt_char.
     */
    public char getEncryptChar() {
        return (char) Integer.parseInt(encrypt_char, 16);
    }

    public char getPaddingChar() {
        return (char) Integer.parseInt(padding_char, 16);
    }

    /**
     * Returned as stored, with no hex conversion.
     */
    public String getEncryptionKey() {return encryption_key;}

    /**
     * Parsed as decimal, so it can be compared with the BADGE_PRIORITY constants above.
     */
    public int getBadgePriority() {return Integer.parseInt(badge_priority,10);}

    /**
     * Only the exact string "1" counts as true. "0", "true" or any other value gives false.
     */
    public boolean getIdNumericOnly() {
        if (id_numeric_only.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Parsed as decimal, so it can be compared with the BADGE_ENCODING constants above.
     */
    public int getBadgeEncoding() {
        return Integer.parseInt(badge_encoding, 10);
    }

    /**
     * Each symbology getter uses the same rule: only "1" enables it.
     */
    public boolean getSymbologyCode39Enabled() {
        if (symbology_code39.equals("1")) {
            return true;
        }
        return false;
    }

    public boolean getSymbologyCode128Enabled() {
        if (symbology_code128.equals("1")) {
            return true;
        }
        return false;
    }

    public boolean getSymbologyAztecEnabled() {
        if (symbology_aztec.equals("1")) {
            return true;
        }
        return false;
    }

    public boolean getSymbologyPDF417Enabled() {
        if (symbology_pdf417.equals("1")) {
            return true;
        }
        return false;
    }

    public boolean getSymbologyDatamatrixEnabled() {
        if (symbology_datamatrix.equals("1")) {
            return true;
        }
        return false;
    }

    public boolean getSymbologyQREnabled() {
        if (symbology_qr.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same "1"-only rule as the other flag getters.
     */
    public boolean getAutoPop() {
        if (autoPop.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the stored zone id string, or "America/Montreal" when no row set one.
     */
    public String getTimezone() {
        return timezone;
    }

    public String getFirstNameAttendeeMetaColumn() {
        return firstNameAttendeeMetaColumn;
    }

    public String getLastNameAttendeeMetaColumn() {
        return lastNameAttendeeMetaColumn;
    }

    @Override
    public String toString() {
        // Prints the raw stored strings, so the char settings appear as hex pairs rather than
        // chars.
        return "Settings{" +
                "delimiter=" + delimiter +
                "; id field=" + id_field +
                "; encryption key=" + encryption_key +
                "; encrypt char=" + encrypt_char +
                "; padding char=" + padding_char +
                "; start char=" + start_char +
                "; end char=" + end_char +
                "; ignore chars=" + ignore_chars +
                "; badge priority=" + badge_priority +
                "; id numeric only=" + id_numeric_only +
                "; badge encoding=" + badge_encoding +
                "; symbology code 39=" + symbology_code39 +
                "; symbology code 128=" + symbology_code128 +
                "; symbology aztec=" + symbology_aztec +
                "; symbology pdf417=" + symbology_pdf417 +
                "; symbology datamatrix=" + symbology_datamatrix +
                "; symbology qr=" + symbology_qr +
                "; autoPop=" + autoPop +
                "; timezone=" + timezone +
                '}';
    }

}
