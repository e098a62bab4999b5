/*
 * Holds the current show and device in static fields and builds the app's shared helpers on them:
 * alert dialogs, CSV exports of leads, the debug-log e-mail, badge scan parsing and version
 * lookups. Both CSV writers pick their columns with selectFields, build the header with leadHeader
 * and each row with leadValues, and write every line with writeCsvLine; header and rows line up
 * because both walk the same field list in the same order. LeadLogAppend reads the static show and
 * device fields, so the setters must run before it. Scan text goes through fieldsFromScanData
 * first, and leadIDFromScanData picks the badge id from its result.
 */
package com.dranetra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagValue;
import com.dranetra.logging.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class MiscUtils {

    /**
     * Tag used for the error logged by LeadsFileCreate.
     */
    private static final String TAG = "MiscUtils";
    /**
     * FileProvider.getUriForFile looks up the provider by this authority when the debug log is
     * attached.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.dranetra.ExpoRoc.provider";
    /**
     * A 12-hour clock with an AM/PM marker, so 15:05:09 prints as 03:05:09 PM; it is used for both
     * the Saved and the Scan Date columns.
     */
    private static final String CSV_DATE_PATTERN = "MM/dd/yyyy hh:mm:ss a";

    /**
     * The current show and device, set by EventPageActivity when a show is entered. They live
     * only as long as the process.
     */
    private static volatile String eventToken;
    private static volatile String eventName;
    /**
     * Used in the lead log only when the database has no nickname for the show token.
     */
    private static volatile String deviceNickname;
    private static volatile String deviceId;
    /**
     * Read only by LeadLogAppend; LeadsFileCreate takes the flag from the Registration it is
     * given.
     */
    private static volatile boolean consignmentExhibitor;

    public static void SetEventToken(String token) {
        eventToken = token;
    }

    public static String GetEventToken() {
        return eventToken;
    }

    public static void SetEventName(String name) {
        eventName = name;
    }

    public static String GetEventName() {
        return eventName;
    }

    public static void SetDeviceNickname(String nickname) {
        deviceNickname = nickname;
    }

    public static void SetDeviceID(String id) {
        deviceId = id;
    }

    public static String GetDeviceID() {
        return deviceId;
    }

    public static void SetConsignmentExhibitor(boolean isConsignmentExhibitor) {
        consignmentExhibitor = isConsignmentExhibitor;
    }

    /**
     * Shows a non-cancelable dialog on the UI thread, so worker threads may call it too. The
     * first label and listener make the positive button; the second ones are used only when
     * buttonCount is 2. A null listener just closes the dialog, and iconResId -1 means no icon.
     */
    public static void AlertModule(final Activity activity, final String title, final String message, final int iconResId,
                                   final int buttonCount, final String positiveText, final String negativeText,
                                   final DialogInterface.OnClickListener positiveListener,
                                   final DialogInterface.OnClickListener negativeListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check runs when the runnable runs, not when it is posted, so an activity
                // that finished in between gets no dialog.
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                if (iconResId != -1) {
                    builder.setIcon(iconResId);
                }
                // Back presses and taps outside do not dismiss it; a button is the only way to
                // close it.
                builder.setCancelable(false);
                builder.setPositiveButton(positiveText, positiveListener);
                if (buttonCount == 2) {
                    builder.setNegativeButton(negativeText, negativeListener);
                }
                builder.show();
            }
        });
    }

    /**
     * Appends the saved lead to Log/Leads_Log_&lt;show&gt;.csv, the file attached to debug uploads,
     * with a header row when the file is new. Runs on worker threads.
     */
    public static synchronized void LeadLogAppend(Lead lead, Activity activity, AdditionalDataBaseHelper dbHelper) throws IOException {
        // Uses the static eventName, so SetEventName must have run first; until then String.format
        // writes "null" into the name.
        File logFile = new File(IOUtils.getAppLogDirectory(activity), String.format("Leads_Log_%s.csv", eventName));
        // Columns come from the lead's own extended fields, not from the database's list.
        List<Field> fields = selectFields(lead.getExtendedViewFields(), consignmentExhibitor);
        String nickname = dbHelper.getDeviceNickname(eventToken);

        // Checked before the FileWriter opens, because opening in append mode creates the file,
        // after which exists() would be true and no header would be written.
        boolean isNew = !logFile.exists() || logFile.length() == 0;
        // Append mode keeps earlier rows, and the static synchronized lock stops two threads from
        // mixing their lines.
        Writer writer = new FileWriter(logFile, true);
        // The finally closes the file even when a write fails; the IOException still reaches the
        // caller.
        try {
            if (isNew) {
                List<String> header = new ArrayList<String>();
                header.add("Saved");
                header.add("Device ID");
                header.add("Device Nickname");
                header.addAll(leadHeader(fields));
                writeCsvLine(writer, header);
            }
            List<String> row = new ArrayList<String>();
            // The save time, in the device zone because no zone is passed.
            row.add(DateUtils.format(System.currentTimeMillis(), CSV_DATE_PATTERN));
            row.add(deviceId);
            row.add(nickname != null ? nickname : deviceNickname);
            // A null zone formats the scan date in the device zone, unlike the e-mailed export.
            row.addAll(leadValues(lead, fields, null));
            writeCsvLine(writer, row);
        } finally {
            writer.close();
        }
    }

    /**
     * Writes every lead of the show to Log/&lt;ValidateFileName("Leads_&lt;show&gt;.csv")&gt;, the file
     * that is e-mailed. Scan dates are in the show's time zone; a consignment exhibitor gets only
     * the badge id and name columns.
     */
    public static boolean LeadsFileCreate(Activity activity, String eventName, DataBaseManager dbm,
                                          Registration registration, String timeZone) {
        File file = new File(IOUtils.getAppLogDirectory(activity), ValidateFileName(String.format("Leads_%s.csv", eventName)));
        List<Field> fields = selectFields(dbm.getExtendedViewFields(), registration.isConsignmentExhibitor());
        try {
            // false overwrites the previous export, so the file holds only the leads read now.
            Writer writer = new FileWriter(file, false);
            try {
                writeCsvLine(writer, leadHeader(fields));
                for (Lead lead : dbm.getAllLeads()) {
                    writeCsvLine(writer, leadValues(lead, fields, timeZone));
                }
            } finally {
                writer.close();
            }
            // true only once every line is written and the file closed; a failure part-way leaves
            // a partial file and returns false.
            return true;
        } catch (IOException e) {
            // Only IOException is caught here; callers learn of it only through the false result.
            LoggerFactory.obtainLogger(TAG).e("LeadsFileCreate failed", e);
            return false;
        }
    }

    /**
     * Replaces characters not allowed in file names, e.g. "Leads_A/B.csv" gives "Leads_A_B.csv".
     */
    public static String ValidateFileName(String name) {
        // Each of backslash, slash, colon, star, question mark, double quote, angle brackets, pipe
        // and control characters becomes one underscore, so the length does not change.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Offers Log/Log.txt to an e-mail app. Needs no show or device state.
     */
    public static void EmailDebugLog(Activity activity) {
        File logFile = new File(IOUtils.getAppLogDirectory(activity), "Log.txt");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Version name and code are joined by a dot; when the package info cannot be read they
        // show as "" and 0.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Debug log, app version " + getAppVersion(activity) + "." + getAppVersionCode(activity)
                + ", OS version " + getAndroidVersion());
        // Without a log file the mail still opens, only with no attachment.
        if (logFile.exists()) {
            // A content URI instead of a file path; the read grant lets the chosen mail app open
            // it.
            Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, logFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.nav_drawer_item_email_debug_log)));
    }

    /**
     * "000123" gives "123"; all zeros give "0"; null gives "".
     */
    public static String trimLeadingZeros(String value) {
        if (value == null) {
            return "";
        }
        int start = 0;
        // The loop stops one short of the end so the last character always stays: "000" stops at
        // index 2 and gives "0", and "" never enters the loop and gives "".
        while (start < value.length() - 1 && value.charAt(start) == '0') {
            start++;
        }
        return value.substring(start);
    }

    /**
     * The badge id is field idField (1-based) of the badge data, or the first field when the badge
     * has fewer fields; trimmed, and reduced to its digits when idNumericOnly.
     */
    public static String leadIDFromScanData(String data, char delimiter, int idField, char startChar, char endChar,
                                            char[] ignoreChars, boolean idNumericOnly, DataBaseManager dbm) {
        // The result always has at least one element, so fields[0] below always exists.
        String[] fields = fieldsFromScanData(data, delimiter, startChar, endChar, ignoreChars);
        // With idField 3 and only 2 fields, or with idField 0 or below, the first field is used.
        String id = (idField >= 1 && idField <= fields.length) ? fields[idField - 1] : fields[0];
        // Trimmed before the digit filter: " A-0012 " gives "0012", and leading zeros are kept.
        id = id.trim();
        if (idNumericOnly) {
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < id.length(); i++) {
                if (Character.isDigit(id.charAt(i))) {
                    digits.append(id.charAt(i));
                }
            }
            id = digits.toString();
        }
        return id;
    }

    /**
     * Keeps the text after the first startChar and before the next endChar, drops the ignore
     * chars, and splits on the delimiter keeping empty fields: "A^^B" gives ["A", "", "B"]. A
     * '\0' setting is unused, and with no delimiter the whole text is one field.
     */
    public static String[] fieldsFromScanData(String data, char delimiter, char startChar, char endChar, char[] ignoreChars) {
        // Null data is treated as empty text, which ends as the single field "".
        String text = data == null ? "" : data;
        if (startChar != 0) {
            // Only the first startChar counts; when it is absent the text is kept whole.
            int start = text.indexOf(startChar);
            if (start >= 0) {
                text = text.substring(start + 1);
            }
        }
        if (endChar != 0) {
            // Searched after the start is cut off, so an endChar before the startChar is skipped:
            // "?%A;B?" with '%' and '?' gives "A;B".
            int end = text.indexOf(endChar);
            if (end >= 0) {
                text = text.substring(0, end);
            }
        }
        if (ignoreChars != null) {
            for (char ignored : ignoreChars) {
                if (ignored != 0) {
                    // Removal comes after framing but before splitting, so dropping a character
                    // equal to the delimiter would merge fields.
                    text = text.replace(String.valueOf(ignored), "");
                }
            }
        }
        if (delimiter == 0) {
            return new String[]{text};
        }
        List<String> parts = new ArrayList<String>();
        int from = 0;
        int next;
        // A hand-written split keeps trailing empty fields and treats the delimiter literally,
        // unlike String.split: "A^B^" adds "A", then "B", then the empty tail, giving ["A", "B",
        // ""].
        while ((next = text.indexOf(delimiter, from)) >= 0) {
            parts.add(text.substring(from, next));
            from = next + 1;
        }
        parts.add(text.substring(from));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Decrypts the part after encryptChar with the show's key; see Tea.decrypt.
     */
    public static String decryptLeadData(byte[] data, String key, char encryptChar, char paddingChar, int badgeEncoding) {
        // paddingChar is cast to a byte, so only its low 8 bits reach Tea.decrypt.
        return Tea.decrypt(data, key, encryptChar, (byte) paddingChar, badgeEncoding);
    }

    public static byte[] convertWindows1252ToUTF8(byte[] data) {
        // Decodes the bytes as windows-1252 and re-encodes them as UTF-8, so the single byte 0xE9
        // (é) becomes the two bytes 0xC3 0xA9.
        return new String(data, Charset.forName("windows-1252")).getBytes(Charset.forName("UTF-8"));
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for the basic package info only; versionName and versionCode are in it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Mapped to null, which the two version getters turn into "" and 0.
            return null;
        }
    }

    /**
     * With badgeLayout the badge id, first and last name fields are kept in their original order;
     * without it the same list object comes back.
     */
    private static List<Field> selectFields(List<Field> fields, boolean badgeLayout) {
        if (!badgeLayout) {
            return fields;
        }
        List<Field> result = new ArrayList<Field>();
        for (Field field : fields) {
            if (field.isBadgeIdField() || field.isFirstNameField() || field.isLastNameField()) {
                result.add(field);
            }
        }
        return result;
    }

    private static List<String> leadHeader(List<Field> fields) {
        List<String> header = new ArrayList<String>();
        // Order must mirror leadValues: two fixed columns, one per field, then five closing
        // columns.
        header.add("Scan Code");
        header.add("Scan Date");
        for (Field field : fields) {
            header.add(field.getColumnName());
        }
        header.add("Notes");
        header.add("Qualifiers");
        header.add("Surveys");
        header.add("Documents");
        header.add("Tote Bags");
        return header;
    }

    /**
     * Tags are joined with "; ". A survey answer reads "Survey: answer", with " (comment)" when
     * one was typed.
     */
    private static List<String> leadValues(Lead lead, List<Field> fields, String timeZone) {
        List<String> values = new ArrayList<String>();
        values.add(lead.getScanCode());
        values.add(DateUtils.format(lead.getScanTimeStamp(), CSV_DATE_PATTERN, timeZone));
        for (Field field : fields) {
            // Looked up by the same column name the header uses, so each value lands under its
            // heading.
            values.add(lead.getField(field.getColumnName()));
        }
        values.add(lead.getNote());
        // A null tag list gives an empty cell.
        values.add(joinTagNames(lead.getQualifiers()));
        List<String> answers = new ArrayList<String>();
        if (lead.getSurveys() != null) {
            for (Tag survey : lead.getSurveys()) {
                for (TagValue value : survey.getValues()) {
                    // Only selected answers count: survey "Interest" with "High" selected and
                    // comment "call back" gives "Interest: High (call back)"; an empty comment
                    // adds no parentheses.
                    if (value.isSelected()) {
                        String comment = value.getComment();
                        answers.add(survey.getName() + ": " + value.getValue()
                                + (comment != null && comment.length() > 0 ? " (" + comment + ")" : ""));
                    }
                }
            }
        }
        // Answers from all surveys share one cell.
        values.add(join(answers));
        values.add(joinTagNames(lead.getDocuments()));
        values.add(lead.getToteBagsForUi());
        return values;
    }

    private static String joinTagNames(List<Tag> tags) {
        List<String> names = new ArrayList<String>();
        if (tags != null) {
            for (Tag tag : tags) {
                names.add(tag.getName());
            }
        }
        return join(names);
    }

    private static String join(List<String> parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            // The separator depends on the builder's length, so a leading empty part adds none:
            // ["", "A"] gives "A".
            if (result.length() > 0) {
                result.append("; ");
            }
            result.append(part);
        }
        return result.toString();
    }

    /**
     * opencsv's default form: every value quoted, quotes doubled, a null as an empty value.
     */
    private static void writeCsvLine(Writer writer, List<String> values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(',');
            }
            String value = values.get(i);
            // Quoting every value keeps commas and line breaks inside one cell; say "hi" becomes
            // "say ""hi""" in quotes.
            line.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
        }
        // Each line ends with a single \n, whatever the platform.
        line.append('\n');
        writer.write(line.toString());
    }
}
