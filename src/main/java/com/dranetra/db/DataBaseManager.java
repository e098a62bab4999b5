/*
 * Maps rows of a prebuilt SQLite file to Lead, Tag and Picture objects and back. attach must run
 * first. It creates the helper for the file and reads ATTENDEE_META into ordered base and extended
 * field lists. Those lists then decide which columns getNewLead reads and saveLead writes. Lead
 * reads decrypt values with dbKey when Crypto.LEADS_ENCRYPTION is 1, then rebuild the lead's tags
 * from LEAD_HAS_TAG through findTag. Sync state lives in the data itself: _sync_date 0 marks a
 * lead, and server_id -1 marks a picture or tag, as not yet sent.
 */
package com.dranetra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Picture;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagType;
import com.dranetra.entities.TagValue;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.Crypto;
import com.dranetra.utils.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Owns all SQLite access for leads, attendees, tags, pictures and settings. Each public method
 * opens the database, works on it and closes it in its finally block. All of them share the single
 * dBase field; a nested helper that opens the database while its caller has it open takes one more
 * reference on it, so the helper's close leaves it open for the caller.
 */
public class DataBaseManager implements DBTableDescription {

    /**
     * Column lists keyed by table name, copied from the DBTableDescription constants into mutable
     * lists. getFields turns them back into arrays for the projections of the settings,
     * registration and meta queries.
     */
    private final Map<String, List<String>> MANDATORY_FIELDS = new HashMap<String, List<String>>();

    /**
     * Filled by getMetaData in ascending order_base order and handed to every Lead built by
     * getNewLead.
     */
    private List<Field> BASE_VIEW_FIELDS;
    /**
     * Filled by getMetaData in ascending order_extended order and handed to every Lead alongside
     * the base list.
     */
    private List<Field> EXTENDED_VIEW_FIELDS;
    /**
     * Names of every meta row flagged base or extended. getNewLead and selectLeadFromTable read
     * only these columns, and saveLead writes only the lead field entries whose key is in this
     * list.
     */
    private List<String> COMMON_VIEW_FIELD_NAMES;
    /**
     * One Field for each ATTENDEE_META row, in the cursor's row order, including rows that are in
     * neither view.
     */
    private List<Field> ALL_FIELDS;

    {
        // Each key here is a table name accepted by getFields; a name not put here makes getFields
        // fail.
        MANDATORY_FIELDS.put("ATTENDEE_META", new ArrayList<String>(Arrays.asList(META_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("ATTENDEE", new ArrayList<String>(Arrays.asList(ATTENDEE_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("LEAD", new ArrayList<String>(Arrays.asList(LEAD_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("LEAD_HAS_TAG", new ArrayList<String>(Arrays.asList(LEAD_HAS_TAG_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("PICTURE", new ArrayList<String>(Arrays.asList(PICTURE_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("TAG", new ArrayList<String>(Arrays.asList(TAG_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("TAG_VALUE", new ArrayList<String>(Arrays.asList(TAG_VALUE_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("SHOW_SETTINGS", new ArrayList<String>(Arrays.asList(SETTINGS_TABLE_FIELDS)));
        MANDATORY_FIELDS.put("REGISTRATION_INFO", new ArrayList<String>(Arrays.asList(REGISTRATION_TABLE_FIELDS)));

        // The four lists start empty and are filled only by getMetaData, so before attach runs
        // they stay empty and leads carry no view fields.
        BASE_VIEW_FIELDS = new ArrayList<Field>();
        EXTENDED_VIEW_FIELDS = new ArrayList<Field>();
        COMMON_VIEW_FIELD_NAMES = new ArrayList<String>();
        ALL_FIELDS = new ArrayList<Field>();
    }

    /**
     * The helper's onCreate and onUpgrade do nothing, so no table is created or altered here. The
     * file given to attach must already hold the schema, which isDatabaseValid can check table by
     * table.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
                        final int version) {
            // The name passed here is the absolute path of the file from attach, so the helper
            // opens that exact file rather than one in the app's default database folder.
            super(context, name, factory, version);
        }

        public void onCreate(final SQLiteDatabase db) {
        }

        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }

    /**
     * Set by attach; every open goes through it, so any database call made before attach fails on
     * null.
     */
    private DBHelper dHelper;

    /**
     * Shared handle reassigned by openDataBase and closed in each method's finally. Private
     * helpers such as getTagValues, updateTagValueList, saveTagValueList and the saveLead* methods
     * use it without opening it, so their caller must have it open.
     */
    private SQLiteDatabase dBase;

    /**
     * Key handed to Crypto for lead values, set once by attach and returned by getDbKey.
     */
    private String dbKey;

    private static final String TAG = "DataBaseManager";

    /**
     * @return parameter table fields
     */
    private String[] getFields(final String tableName) {
        // tableName must be one of the nine keys filled in the initializer; any other name gives
        // null here, and the next line throws.
        final List<String> fieldNamesList = MANDATORY_FIELDS.get(tableName);
        // The array is a fresh copy, so the query may keep it without affecting the shared list.
        return fieldNamesList.toArray(new String[fieldNamesList.size()]);
    }

    /**
     *  Retrieves Lead instance from the scan cursor
     *
     * @param scanCursor scan cursor
     * @return Lead instance
     */
    private Lead getNewLead(final Cursor scanCursor) {

        // Only columns named in COMMON_VIEW_FIELD_NAMES are copied. A name the cursor lacks gets
        // index -1 and is skipped rather than read, so a meta row naming a missing column does no
        // harm here.
        Map<String, String> fields = new HashMap<String, String>();
        for (String columnName : COMMON_VIEW_FIELD_NAMES) {
            // The four system columns are not stored in the fields map; they are read below into
            // their own Lead setters.
            if (isSystemField(columnName)) {
                LoggerFactory.obtainLogger(TAG).d("getNewLead# skipping " + columnName + " system field from COMMON_VIEW_FIELDS");
                continue;
            }
            final int index = scanCursor.getColumnIndex(columnName);
            if (index < 0) {
                LoggerFactory.obtainLogger(TAG).d("getNewLead# skipping " + columnName
                        + " as cannot be found in COMMON_VIEW_FIELDS");
                continue;
            }
            // With LEADS_ENCRYPTION at 1 every stored value goes through Crypto.decrypt with
            // dbKey, matching the encrypt calls in saveLead; any other value reads the text as
            // stored.
            if (Crypto.LEADS_ENCRYPTION == 1) {
                fields.put(columnName, Crypto.decrypt(scanCursor.getString(index), dbKey));
            } else {
                fields.put(columnName, scanCursor.getString(index));
            }
        }

        // The scan code is read without decryption. saveLead stores it in plain text, and that is
        // what the _scan_code=? and LIKE lookups in this class compare against.
        final Lead lead = getNewLead(scanCursor.getString(scanCursor.getColumnIndex("_scan_code")), fields);
        lead.setScanTimeStamp(scanCursor.getLong(scanCursor.getColumnIndex("_scan_timestamp")));

        // _note and _tote_bag follow the same encryption switch as the field values.
        final int indexColumnNote = scanCursor.getColumnIndex("_note");
        if (Crypto.LEADS_ENCRYPTION == 1) {
            lead.setNote(Crypto.decrypt(scanCursor.getString(indexColumnNote), dbKey));
        } else {
            lead.setNote(scanCursor.getString(indexColumnNote));
        }

        final int indexColumnToteBag = scanCursor.getColumnIndex("_tote_bag");
        if (Crypto.LEADS_ENCRYPTION == 1) {
            lead.setToteBags(Crypto.decrypt(scanCursor.getString(indexColumnToteBag), dbKey));
        } else {
            lead.setToteBags(scanCursor.getString(indexColumnToteBag));
        }

        // _id, _last_modified and _sync_date are stored as plain numbers and are never decrypted.
        lead.setId(scanCursor.getInt(scanCursor.getColumnIndex("_id")));
        lead.setLastModified(scanCursor.getLong(scanCursor.getColumnIndex("_last_modified")));
        lead.setSyncDate(scanCursor.getLong(scanCursor.getColumnIndex("_sync_date")));
        // Opens and closes the database again through fillLeadWithTag, once for each lead built;
        // the caller's database stays open for its cursor.
        fillLeadWithTag(lead);
        return lead;
    }

    /**
     * @param scanCode scan code
     * @param fields fields map
     * @return Lead instance
     */
    private Lead getNewLead(final String scanCode, final Map<String, String> fields) {
        // Every lead shares the same two view lists, so changing either list affects all leads
        // built afterwards.
        return new Lead(scanCode, fields, BASE_VIEW_FIELDS, EXTENDED_VIEW_FIELDS);
    }

    /**
     *  Retrieves event settings from the local database
     * @return event settings map
     */
    public Map<String, String> getEventSettings() {

        // Each SHOW_SETTINGS row becomes one name/value entry; a repeated name keeps the later
        // row's value. On a failure the error is logged and the entries read so far are returned.
        Map<String, String> showSettings = new HashMap<String, String>();
        Cursor settingsCursor = null;
        try {
            openDataBase();
            settingsCursor = dBase.query("SHOW_SETTINGS", getFields("SHOW_SETTINGS"), null, null, null, null, null);

            if (settingsCursor.moveToFirst()) {
                final int nameIndex = settingsCursor.getColumnIndex("name");
                final int valueIndex = settingsCursor.getColumnIndex("value");
                do {
                    showSettings.put(settingsCursor.getString(nameIndex), settingsCursor.getString(valueIndex));
                } while (settingsCursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting event settings", ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(settingsCursor);
        }
        return showSettings;
    }

    /**
     *  Retrieves registration info from the local database
     * @return registration map
     */
    public Map<String, String> getRegistrationInfo() {
        // Same pattern for REGISTRATION_INFO: name/value rows folded into a map, empty when the
        // table is empty or the read fails before any row.
        Map<String, String> showSettings = new HashMap<String, String>();
        Cursor settingsCursor = null;
        try {
            openDataBase();
            settingsCursor = dBase.query("REGISTRATION_INFO", getFields("REGISTRATION_INFO"), null, null, null, null, null);

            if (settingsCursor.moveToFirst()) {
                final int nameIndex = settingsCursor.getColumnIndex("name");
                final int valueIndex = settingsCursor.getColumnIndex("value");
                do {
                    showSettings.put(settingsCursor.getString(nameIndex), settingsCursor.getString(valueIndex));
                } while (settingsCursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e("Error while getting registration info", ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(settingsCursor);
        }
        return showSettings;
    }

    /**
     *  Retrieves meta data from the local database
     */
    private void getMetaData() {
        // Runs once for each attach call. Each meta row can land in the base list, the extended
        // list, both or neither, placed by its own order column.
        Cursor metaCursor = null;
        try {
            openDataBase();
            metaCursor = dBase.query("ATTENDEE_META", getFields("ATTENDEE_META"), null, null, null, null, null);

            if (metaCursor.moveToFirst()) {
                final int isBaseIndex = metaCursor.getColumnIndex("is_base");
                final int isExtIndex = metaCursor.getColumnIndex("is_extended");
                final int colNameIndex = metaCursor.getColumnIndex("column_name");
                final int orderBaseIndex = metaCursor.getColumnIndex("order_base");
                final int orderExtIndex = metaCursor.getColumnIndex("order_extended");
                final int isEditableIndex = metaCursor.getColumnIndex("is_editable");
                // badge_field is optional: when the column is absent its index is -1, and every
                // Field gets -1 for that value.
                final int badgeFieldIndex = metaCursor.getColumnIndex("badge_field");
                // TreeMaps sort by order number. Rows read with order_base 3, 1, 2 end up in
                // BASE_VIEW_FIELDS as 1, 2, 3, and two rows with the same order keep only the
                // later one.
                final Map<Integer, Field> baseViewFields = new TreeMap<Integer, Field>();
                final Map<Integer, Field> extViewFields = new TreeMap<Integer, Field>();

                do {
                    // the field added to ALL_FIELDS is the last one built for this row (extended over base)
                    Field field = new Field(metaCursor.getInt(orderBaseIndex),
                            metaCursor.getString(colNameIndex),
                            metaCursor.getInt(isEditableIndex),
                            (badgeFieldIndex >= 0) ? metaCursor.getInt(badgeFieldIndex) : -1);

                    // A base row gets its own Field carrying order_base. An extended row replaces
                    // it with one carrying order_extended, so a row in both views yields two Field
                    // objects with different orders.
                    if (metaCursor.getInt(isBaseIndex) == 1) {
                        LoggerFactory.obtainLogger(TAG).d("getMetaData# order_base = " + metaCursor.getInt(orderBaseIndex)
                                + ", base_field = " + metaCursor.getString(colNameIndex) + ", is_editable = " + metaCursor.getInt(isEditableIndex));
                        field = new Field(metaCursor.getInt(orderBaseIndex),
                                metaCursor.getString(colNameIndex),
                                metaCursor.getInt(isEditableIndex),
                                (badgeFieldIndex >= 0) ? metaCursor.getInt(badgeFieldIndex) : -1);
                        baseViewFields.put(metaCursor.getInt(orderBaseIndex), field);
                    }
                    if (metaCursor.getInt(isExtIndex) == 1) {
                        LoggerFactory.obtainLogger(TAG).d("getMetaData# order_extended = " + metaCursor.getInt(orderExtIndex)
                                + ", base_field = " + metaCursor.getString(colNameIndex) + ", is_editable = " + metaCursor.getInt(isEditableIndex));
                        field = new Field(metaCursor.getInt(orderExtIndex), metaCursor.getString(colNameIndex),
                                metaCursor.getInt(isEditableIndex),
                                (badgeFieldIndex >= 0) ? metaCursor.getInt(badgeFieldIndex) : -1);
                        extViewFields.put(metaCursor.getInt(orderExtIndex), field);
                    }

                    ALL_FIELDS.add(field);
                    // A row in neither view still goes into ALL_FIELDS with its order_base, but
                    // its column is never read into or saved from a lead.
                    if (metaCursor.getInt(isBaseIndex) == 1 || metaCursor.getInt(isExtIndex) == 1) {
                        COMMON_VIEW_FIELD_NAMES.add(field.getColumnName());
                    }
                } while (metaCursor.moveToNext());

                LoggerFactory.obtainLogger(TAG).d("getMetaData# baseFieldsMap = " + baseViewFields);
                // Iterating the TreeMap key set copies the fields in ascending order. Both lists
                // are filled only when the meta table has at least one row.
                for (Integer number : baseViewFields.keySet()) {
                    BASE_VIEW_FIELDS.add(baseViewFields.get(number));
                }
                LoggerFactory.obtainLogger(TAG).d("getMetaData# extendedFieldsMap = " + extViewFields);
                for (Integer number : extViewFields.keySet()) {
                    EXTENDED_VIEW_FIELDS.add(extViewFields.get(number));
                }
            }

            LoggerFactory.obtainLogger(TAG).d("getMetaData# COMMON_VIEW_FIELD_NAMES = " + COMMON_VIEW_FIELD_NAMES);
            LoggerFactory.obtainLogger(TAG).d("getMetaData# BASE_VIEW_FIELDS = " + BASE_VIEW_FIELDS);
            LoggerFactory.obtainLogger(TAG).d("getMetaData# EXTENDED_VIEW_FIELDS = " + EXTENDED_VIEW_FIELDS);
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(metaCursor);
        }
    }

    /**
     * @return first Lead instance in the LEAD table
     */
    public synchronized Lead getFirstLead() {
        // Returns null on an empty table or any failure. "First" is the cursor's first row; the
        // query has no ORDER BY, so SQLite decides that row.
        Lead lead = null;
        Cursor scanCursor = null;
        try {
            openDataBase();
            scanCursor = dBase.rawQuery("SELECT * FROM LEAD", null);
            if (scanCursor.moveToFirst()) {
                lead = getNewLead(scanCursor);
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        return lead;
    }

    /**
     * @return last Lead instance in the LEAD table
     */
    public synchronized Lead getLastLead() {
        // Like getFirstLead, but moves to the last row of the unordered result; null on an empty
        // table or an error.
        Lead lead = null;
        Cursor scanCursor = null;
        try {
            openDataBase();
            scanCursor = dBase.rawQuery("SELECT * FROM LEAD", null);
            if (scanCursor.moveToLast()) {
                lead = getNewLead(scanCursor);
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getLastLead# lead = " + lead);
        return lead;
    }

    /**
     * @return number of instances in the LEAD table
     */
    public synchronized int getLeadsCount() {
        // -1 marks a failed count and 0 an empty table; getCount runs the whole query to count its
        // rows.
        int count = -1;
        Cursor scanCursor = null;
        try {
            openDataBase();
            scanCursor = dBase.query("LEAD", null, null, null, null, null, null);
            count = scanCursor.getCount();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getLeadsCount# count = " + count);
        return count;
    }

    /**
     * Creates an index on the scan code column of the LEAD table
     * @return status
     */
    public synchronized boolean createBadgeIdIndex() {
        boolean status = false;
        try {
            openDataBase();
            // There is no IF NOT EXISTS, so a second call fails because the index already exists.
            // The error is logged and false is returned.
            dBase.execSQL("CREATE INDEX index_scan_code ON LEAD (_scan_code ASC)");
            status = true;
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
        }
        return status;
    }

    /**
     * @return list of all Leads by room from the LEAD table
     */
    public synchronized List<Lead> getAllLeadsByRoom(String room) {
        Cursor scanCursor = null;
        List<Lead> leads = new ArrayList<Lead>();
        try {
            openDataBase();
            // The room text is wrapped in % for a substring match against _note as stored in the
            // column, before any decryption. A % or _ inside room also acts as a wildcard, and
            // SQLite LIKE ignores ASCII case. Results come in _id order.
            scanCursor = dBase.query("LEAD", null, "_note LIKE ?", new String[] {"%"+room+"%"}, null, null, "_id");

            if (scanCursor.moveToFirst()) {
                do {
                    final Lead lead = getNewLead(scanCursor);
                    LoggerFactory.obtainLogger(TAG).d("getAllLeads# lead = " + lead);
                    leads.add(lead);
                } while (scanCursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        return leads;
    }

    /**
     * @return list of Leads
     */
    public synchronized List<Lead> getAllLeads() {
        Cursor scanCursor = null;
        List<Lead> leads = new ArrayList<Lead>();
        try {
            openDataBase();
            // Every row is turned into a Lead with its own tag lookup, so the cost grows with both
            // the number of leads and the number of tags.
            final String sql = "SELECT * FROM LEAD ORDER BY _id ASC";

            scanCursor = dBase.rawQuery(sql, null);

            if (scanCursor.moveToFirst()) {
                do {
                    final Lead lead = getNewLead(scanCursor);
                    LoggerFactory.obtainLogger(TAG).d("getAllLeads# lead = " + lead);
                    leads.add(lead);
                } while (scanCursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        return leads;
    }

    /**
     * Drop attendee table
     * @return operation status
     */
    public boolean dropAttendeeTable() {
        boolean status = false;
        try {
            openDataBase();
            // VACUUM rebuilds the file so the space freed by the drop is given back. VACUUM cannot
            // run inside a transaction, and none is open here.
            dBase.execSQL("DROP TABLE IF EXISTS ATTENDEE");
            dBase.execSQL("VACUUM");
            status = true;
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
        }
        return status;
    }

    /**
     * Checks if the database is valid.
     *
     * @return true if the database is valid
     */
    public boolean isDatabaseValid() {

        // The checks stop at the first table that fails, and each check opens and closes the
        // database on its own.
        if (!isTableValid("LEAD")) {
            return false;
        }

        if (!isTableValid("ATTENDEE_META")) {
            return false;
        }
        if (!isTableValid("ATTENDEE")) {
            return false;
        }
        if (!isTableValid("LEAD_HAS_TAG")) {
            return false;
        }
        if (!isTableValid("PICTURE")) {
            return false;
        }
        if (!isTableValid("TAG")) {
            return false;
        }
        if (!isTableValid("TAG_VALUE")) {
            return false;
        }
        if (!isTableValid("SHOW_SETTINGS")) {
            return false;
        }
        if (!isTableValid("REGISTRATION_INFO")) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the table is valid.
     *
     * @return true if the table is valid
     */
    public synchronized boolean isTableValid(String tableName) {
        Cursor scanCursor = null;
        try {
            openDataBase();
            // rawQuery compiles the statement, so a missing table throws here and the catch
            // returns false; the finally still closes the database and cursor. The table name is
            // pasted into the SQL text, and the callers in this class pass fixed names.
            scanCursor = dBase.rawQuery("SELECT \"1\" FROM " + tableName, null);
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
            return false;
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        return true;
    }

    /**
     * @return list of latest Leads
     */
    public synchronized List<Lead> getLatestLeads(int numLeads, boolean desc) {
        Cursor scanCursor = null;
        List<Lead> leads = new ArrayList<Lead>();
        try {
            openDataBase();
            final StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM LEAD ORDER BY _id")
                .append(desc ? " DESC" : " ASC")
                .append(" LIMIT ?");

            // The count is bound as a text argument to LIMIT. With numLeads 5 and desc true, the
            // five highest _id rows come back newest first; with desc false, the five lowest come
            // back oldest first.
            scanCursor = dBase.rawQuery(sql.toString(), new String[] {String.valueOf(numLeads)});

            if (scanCursor.moveToFirst()) {
                do {
                    final Lead lead = getNewLead(scanCursor);
                    LoggerFactory.obtainLogger(TAG).d("getLatestLeads# lead = " + lead);
                    leads.add(lead);
                } while (scanCursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        return leads;
    }

    /**
     * @return list of unsynced Leads
     */
    public synchronized List<Lead> selectUnsyncedLeadsForInOutApi() {
        ArrayList<Lead> unsyncedLeads = new ArrayList<Lead>();
        Cursor scanCursor = null;
        try {
            openDataBase();

            // Picks leads whose stored _note contains UNSYNCED anywhere, ordered by _id, each with
            // its tags loaded.
            scanCursor = dBase.query("LEAD", null, "_note LIKE ?", new String[] {"%UNSYNCED%"}, null, null, "_id");
            if (scanCursor.moveToFirst()) {
                do {
                    final Lead lead = getNewLead(scanCursor);
                    LoggerFactory.obtainLogger(TAG).d("selectUnsyncedLeadsForInOutApi# lead = " + lead);
                    unsyncedLeads.add(lead);
                } while (scanCursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        return unsyncedLeads;
    }


    /**
     * @return list of unsynced Leads
     */
    public synchronized List<Lead> selectUnsyncedLeads() {
        LoggerFactory.obtainLogger(TAG).d("selectUnsyncedLeads# started");
        ArrayList<Lead> unsyncedLeads = new ArrayList<Lead>();
        Cursor scanCursor = null;
        try {
            openDataBase();

            // A _sync_date of 0 marks a lead not yet synced. updateLeadScanCode sets it back to 0,
            // and updateUnsynchedLeads replaces it with a sync time.
            scanCursor = dBase.query("LEAD", null, "_sync_date = 0 ", null, null, null, "_id");
            if (scanCursor.moveToFirst()) {
                do {
                    unsyncedLeads.add(getNewLead(scanCursor));
                } while (scanCursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        LoggerFactory.obtainLogger(TAG).d("selectUnsyncedLeads# finished, leads = " + unsyncedLeads);
        return unsyncedLeads;
    }

    /**
     * @return list of leads, containing specific text pattern
     */
    public synchronized List<Lead> searchLeadsByPattern(final String pattern, final int limit) {
        ArrayList<Lead> list = new ArrayList<Lead>();
        Cursor scanCursor = null;
        int counter = 0;
        try {
            openDataBase();

            // Every lead is built with its tags, oldest _last_modified first, and filtered in
            // memory by isContainPattern rather than in SQL.
            scanCursor = dBase.rawQuery("SELECT * FROM LEAD ORDER BY _last_modified", null);
            if (scanCursor.moveToFirst()) {
                do {
                    final Lead lead = getNewLead(scanCursor);
                    LoggerFactory.obtainLogger(TAG).d("searchLeadsByPattern# lead = " + lead);
                    if (lead.isContainPattern(pattern)) {
                        counter++;
                        // A match is added only while counter is below limit, so with limit 3 the
                        // first two matches are returned, and the loop still reads every remaining
                        // row.
                        if (counter < limit) {
                            list.add(lead);
                        }
                    }
                } while (scanCursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        return list;
    }

    /**
     * Returns the plain scan code of the row with this _id, or null when there is none. There is
     * no catch here, so database errors reach the caller after the finally closes things.
     */
    public synchronized String getScanCodeForLeadId(int id) {
        Cursor scanCursor = null;
        try {
            openDataBase();

            scanCursor = dBase.query("LEAD", null, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
            if (scanCursor.moveToFirst()) {
                return scanCursor.getString(scanCursor.getColumnIndex("_scan_code"));
            }
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(scanCursor);
        }
        return null;
    }

    /**
     * @param scanCode part of the scan code to search for
     * @return list of leads whose scan code contains the given text
     */
    public synchronized List<Lead> selectLeadsFromTable(final String scanCode) {
        List<Lead> list = new ArrayList<Lead>();
        Cursor leadCursor = null;
        try {
            openDataBase();
            // Substring match on the plain _scan_code: "12" finds both "A123" and "9120". Errors
            // propagate to the caller, and each hit also loads its tags through getNewLead.
            leadCursor = dBase.query("LEAD", null, "_scan_code LIKE ?", new String[] {"%" + scanCode + "%"}, null, null, null);
            if (leadCursor.moveToFirst()) {
                do {
                    final Lead newLead = getNewLead(leadCursor);
                    list.add(newLead);
                } while (leadCursor.moveToNext());
            }
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(leadCursor);
        }
        return list;
    }

    /**
     * Returns a Lead instance for provided scan code
     * @param tableName
     * @param scanCode
     * @return Lead instance or null
     */
    private Lead selectLeadFromTable(final String tableName, final String scanCode) {
        Cursor leadCursor = null;
        try {
            openDataBase();
            // Exact lookup by scan code in LEAD or ATTENDEE; only the first matching row is used.
            // Null comes back when nothing matches or when an error is logged.
            leadCursor = dBase.query(tableName, null, "_scan_code=?", new String[] {scanCode}, null, null, null);
            if (leadCursor.moveToFirst()) {
                final Map<String, String> leadData = new HashMap<String, String>();
                for (String columnName : COMMON_VIEW_FIELD_NAMES) {
                    if (isSystemField(columnName)) {
                        continue;
                    }
                    final int index = leadCursor.getColumnIndex(columnName);
                    if (index < 0) {
                        LoggerFactory.obtainLogger(TAG).d("selectLeadFromTable# skipping " + columnName
                                + " as cannot be found in COMMON_VIEW_FIELDS");
                        continue;
                    }
                    // LEAD values follow the encryption switch, while ATTENDEE values always pass
                    // through Crypto.decrypt with dbKey.
                    if (tableName.equals("LEAD")) {
                        if (Crypto.LEADS_ENCRYPTION == 1) {
                            leadData.put(columnName, Crypto.decrypt(leadCursor.getString(index), dbKey));
                        } else {
                            leadData.put(columnName, leadCursor.getString(index));
                        }
                    } else {
                        leadData.put(columnName, Crypto.decrypt(leadCursor.getString(index), dbKey));
                    }
                }

                final Lead lead = getNewLead(leadCursor.getString(leadCursor.getColumnIndex("_scan_code")), leadData);

                // Timestamps, note, tote bags and _id are set only for LEAD rows; for an ATTENDEE
                // lead this method leaves them unset. Tags are not loaded here; getLeadById adds
                // them afterwards.
                if (tableName.equals("LEAD")) {
                    lead.setLastModified(leadCursor.getLong(leadCursor.getColumnIndex("_last_modified")));
                    lead.setScanTimeStamp(leadCursor.getLong(leadCursor.getColumnIndex("_scan_timestamp")));
                    lead.setSyncDate(leadCursor.getLong(leadCursor.getColumnIndex("_sync_date")));

                    int index = leadCursor.getColumnIndex("_note");
                    if (Crypto.LEADS_ENCRYPTION == 1) {
                        lead.setNote(Crypto.decrypt(leadCursor.getString(index), dbKey));
                    } else {
                        lead.setNote(leadCursor.getString(index));
                    }

                    index = leadCursor.getColumnIndex("_tote_bag");
                    if (Crypto.LEADS_ENCRYPTION == 1) {
                        lead.setToteBags(Crypto.decrypt(leadCursor.getString(index), dbKey));
                    } else {
                        lead.setToteBags(leadCursor.getString(index));
                    }

                    lead.setId(leadCursor.getInt(leadCursor.getColumnIndex("_id")));
                }

                return lead;
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage());
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(leadCursor);
        }
        return null;
    }

    /**
     *  Retrieves a list of tags of specified type from the local database.
     *
     * @param tagType   the tag type
     * @param isHidden  is hidden
     * @return  the list of tags
     */
    private List<Tag> getTagsByType(final TagType tagType, final boolean isHidden) {

        final List<Tag> tagList = new ArrayList<Tag>();

        // For the three non-document types, isHidden selects rows with is_hidden=1 or rows with
        // is_hidden!=1. A NULL is_hidden matches neither in SQL. Document tags ignore isHidden,
        // and the type numbers are concatenated into the selection.
        String selection;
        if (tagType.equals(TagType.QUALIFIER)) {
            selection = isHidden ? ("type=" + String.valueOf(Tag.QUALIFIER)
                    + " AND is_hidden=1")
                    : ("type=" + String.valueOf(Tag.QUALIFIER)
                    + " AND is_hidden!=1");
        } else if (tagType.equals(TagType.SURVEY_SINGLE)) {
            selection = isHidden ? ("type=" + String.valueOf(Tag.SURVEY_SINGLE)
                    + " AND is_hidden=1")
                    : ("type=" + String.valueOf(Tag.SURVEY_SINGLE)
                    + " AND is_hidden!=1");
        } else if (tagType.equals(TagType.SURVEY_MULTI)) {
            selection = isHidden ? ("type=" + String.valueOf(Tag.SURVEY_MULTI)
                    + " AND is_hidden=1")
                    : ("type=" + String.valueOf(Tag.SURVEY_MULTI)
                    + " AND is_hidden!=1");
        } else { // document
            selection = "type=" + String.valueOf(Tag.DOCUMENT);
        }

        Cursor tagCursor = null;
        try {
            openDataBase();
            // The TAG scan and each nested TAG_VALUE query run in one transaction on the same open
            // database. getTagValues depends on this, because it opens nothing itself.
            dBase.beginTransaction();
            tagCursor = dBase.query("TAG", null, selection, null, null, null, null);
            if (tagCursor.moveToFirst()) {
                final int tagIdIndex = tagCursor.getColumnIndex("id");
                final int tagServerIdIndex = tagCursor.getColumnIndex("server_id");
                final int tagTypeIndex = tagCursor.getColumnIndex("type");
                final int tagNameIndex = tagCursor.getColumnIndex("name");
                final int reportTypeIndex = tagCursor.getColumnIndex("report_type");
                final int isHiddenIndex = tagCursor.getColumnIndex("is_hidden");
                do {
                    final Tag tagEntry = new Tag(tagCursor.getInt(tagIdIndex), tagCursor.getInt(tagServerIdIndex),
                            tagCursor.getInt(tagTypeIndex), tagCursor.getString(tagNameIndex),
                            tagCursor.getInt(reportTypeIndex), tagCursor.getInt(isHiddenIndex));
                    // Adds one TAG_VALUE query for each tag found, so a list of n tags costs n + 1
                    // queries.
                    tagEntry.setValues(getTagValues(tagEntry));
                    tagList.add(tagEntry);
                } while (tagCursor.moveToNext());
            }
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage());
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(tagCursor);
        }

        return tagList;
    }

    /**
     *  Retrieves a list of values for the specified tag from the local database.
     *
     * @param   tag tag
     * @return  a list of tag values
     */
    private List<TagValue> getTagValues(final Tag tag) {
        // Needs dBase already open; its only caller is getTagsByType, which holds it open. Errors
        // are logged and yield the values read so far, and only this method's own cursor is
        // closed.
        final List<TagValue> tagValuesList = new ArrayList<TagValue>();
        Cursor tagValueCursor = null;
        try {
            final String where = "tag_id=?";
            final String[] selectionArgs = {String.valueOf(tag.getId())};

            tagValueCursor = dBase.query("TAG_VALUE", null, where, selectionArgs, null, null, null);
            if (tagValueCursor.moveToFirst()) {
                final int tagValueIdIndex = tagValueCursor.getColumnIndex("id");
                final int tagValueServerIdIndex = tagValueCursor.getColumnIndex("server_id");
                final int tagValueTypeIndex = tagValueCursor.getColumnIndex("type");
                final int tagValueIndex = tagValueCursor.getColumnIndex("value");
                do {
                    final TagValue tagValue = new TagValue(tagValueCursor.getInt(tagValueIdIndex),
                            tagValueCursor.getInt(tagValueServerIdIndex), tagValueCursor.getInt(tagValueTypeIndex),
                            tagValueCursor.getString(tagValueIndex));
                    tagValuesList.add(tagValue);
                } while (tagValueCursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage());
        } finally {
            IOUtils.safeCursorClose(tagValueCursor);
        }
        return tagValuesList;
    }

    /**
     * Sets the sync date of all leads
     */
    public synchronized void updateAllLeads(final long syncDate) {
        // A null WHERE clause updates every LEAD row. The change is committed only if
        // setTransactionSuccessful is reached before endTransaction.
        try {
            openDataBase();
            dBase.beginTransaction();
            final ContentValues cv = new ContentValues();
            cv.put("_sync_date", syncDate);
            dBase.update("LEAD", cv, null, null);
            dBase.setTransactionSuccessful();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
    }

    /**
     * Updates sync date for all unsynced leads
     */
    public synchronized void updateUnsynchedLeads(final long syncDate) {
        try {
            openDataBase();
            dBase.beginTransaction();
            final ContentValues cv = new ContentValues();
            cv.put("_sync_date", syncDate);
            // Stamps syncDate only on rows still at 0; rows that already carry a sync date keep
            // it.
            dBase.update("LEAD", cv, "_sync_date = 0 ", null);
            dBase.setTransactionSuccessful();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
    }

    /**
     * Update scan code in the Lead table
     */
    public synchronized void updateLeadScanCode(final String oldScanCode, final String newScanCode) {
        try {
            openDataBase();
            dBase.beginTransaction();
            final ContentValues cv = new ContentValues();
            cv.put("_scan_code", newScanCode);
            cv.put("_last_modified", Calendar.getInstance().getTimeInMillis());
            cv.put("_sync_date", 0);
            // Renames the matching rows, refreshes _last_modified to now and resets _sync_date to
            // 0, so selectUnsyncedLeads returns them again.
            dBase.update("LEAD", cv, "_scan_code=?", new String[] {oldScanCode});
            dBase.setTransactionSuccessful();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
    }

    /**
     * Insert or Update to the LEAD table
     * @return row id of the inserted lead, or the number of updated rows
     */
    public synchronized long saveLead(final Lead lead) {
        long status = -1;
        LoggerFactory.obtainLogger(TAG).d("saveLead# lead = " + lead);
        try {
            openDataBase();
            dBase.beginTransaction();
            // All tag links for this scan code are deleted first and re-inserted from the lead
            // further down, inside the same transaction. A failure anywhere therefore leaves the
            // old links in place.
            final int count = dBase.delete("LEAD_HAS_TAG", "lead_scan_code=?",
                    new String[]{ lead.getScanCode() });
            LoggerFactory.obtainLogger(TAG).d("saveLead# tags for lead = " + lead + " have been deleted, count = " + count);
            // This count picks the next step: 0 rows means insert, and 1 or more means update
            // every row with this scan code.
            Cursor leadCursor = dBase.query("LEAD", null, "_scan_code=?",
                    new String[]{ lead.getScanCode() }, null, null, null);
            int leadCount = 0;
            if (leadCursor != null) {
                leadCount = leadCursor.getCount();
                leadCursor.close();
            }
            LoggerFactory.obtainLogger(TAG).d("saveLead# old lead count = " + leadCount);

            final ContentValues cv = new ContentValues();
            cv.put("_scan_code", lead.getScanCode());
            // _scan_timestamp is written only on insert, so updating an existing lead keeps its
            // original scan time.
            if (leadCount == 0) {
                cv.put("_scan_timestamp", lead.getScanTimeStamp());
            }
            if (Crypto.LEADS_ENCRYPTION == 1) {
                cv.put("_note", Crypto.encrypt(lead.getNote(), dbKey));
            } else {
                cv.put("_note", lead.getNote());
            }

            if (Crypto.LEADS_ENCRYPTION == 1) {
                cv.put("_tote_bag", Crypto.encrypt(lead.getToteBagsForDb(), dbKey));
            } else {
                cv.put("_tote_bag", lead.getToteBagsForDb());
            }

            // -1 in the lead means no time is set, so the current time is stored in its place; any
            // other value is written unchanged.
            final long lastModified = lead.getLastModified() == -1
                    ? Calendar.getInstance().getTimeInMillis() : lead.getLastModified();
            cv.put("_last_modified", lastModified);
            // The lead's own sync date is written back as given, so a lead saved with 0 stays in
            // the unsynced set.
            cv.put("_sync_date", lead.getSyncDate());
            for (Map.Entry<String, String> entry : lead.getFields().entrySet()) {
                // Only keys found in COMMON_VIEW_FIELD_NAMES are written, so map entries for
                // columns outside the meta views are dropped.
                if (COMMON_VIEW_FIELD_NAMES.contains(entry.getKey())) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // values like "+123" are prefixed with a space
                    if (value != null && value.length() > 1 && value.startsWith("+")) {
                        boolean onlyDigits = true;
                        for (char digit : value.substring(1).toCharArray()) {
                            if (!Character.isDigit(digit)) {
                                onlyDigits = false;
                                break;
                            }
                        }
                        // For example, "+4915" becomes " +4915", while "+49 15" or "+" alone stay
                        // as they are.
                        if (onlyDigits) {
                            value = " " + value;
                        }
                    }
                    if (Crypto.LEADS_ENCRYPTION == 1) {
                        // Column names are wrapped in double quotes, so SQL accepts names with
                        // spaces or reserved words.
                        cv.put("\"" + key + "\"",
                                Crypto.encrypt(value, dbKey));
                    } else {
                        cv.put("\"" + key + "\"", value);
                    }
                }
            }

            // Returns the new row id on insert, or the number of updated rows on update. It is -1
            // if any step throws, as the transaction then saves nothing.
            status = leadCount == 0
                    ? dBase.insert("LEAD", null, cv)
                    : dBase.update("LEAD", cv, "_scan_code=?", new String[] {lead.getScanCode()});

            LoggerFactory.obtainLogger(TAG).d("saveLead# scanCode = " + lead.getScanCode() + ", lastModified = " + lastModified);
            // The tag helpers insert through the already open dBase inside this transaction, each
            // writing its own LEAD_HAS_TAG rows.
            saveLeadQualifiers(lead);
            saveLeadSurveys(lead);
            saveLeadDocuments(lead);
            dBase.setTransactionSuccessful();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
            // The transaction is rolled back, so nothing was saved.
            status = -1;
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
        return status;
    }

    /**
     * Inserts the lead's documents into the LEAD_HAS_TAG table
     */
    private void saveLeadDocuments(final Lead lead) {
        // Each document becomes one link row with tag_value_id -1 and an empty value. A failed
        // insert returns -1 and is only logged.
        final List<Tag> documents = lead.getDocuments();
        for (Tag doc : documents) {
            LoggerFactory.obtainLogger(TAG).d("saveLeadDocuments# document = " + doc);
            final ContentValues cv = new ContentValues();
            cv.put("lead_scan_code", lead.getScanCode());
            cv.put("tag_id", doc.getId());
            cv.put("tag_value_id", -1);
            cv.put("value", "");
            final long result = dBase.insert("LEAD_HAS_TAG", null, cv);
            LoggerFactory.obtainLogger(TAG).d("saveLeadDocuments# result = " + result);
        }
    }

    /**
     * Inserts the lead's qualifiers into the LEAD_HAS_TAG table
     */
    private void saveLeadQualifiers(final Lead lead) {
        // Qualifier links use the same row shape as documents, tag_value_id -1 and an empty value,
        // and rely on the caller's open database and transaction.
        final List<Tag> qualifiers = lead.getQualifiers();
        for (Tag qualifier : qualifiers) {
            LoggerFactory.obtainLogger(TAG).d("saveLeadQualifiers# qualifier = " + qualifier);
            final ContentValues cv = new ContentValues();
            cv.put("lead_scan_code", lead.getScanCode());
            cv.put("tag_id", qualifier.getId());
            cv.put("tag_value_id", -1);
            cv.put("value", "");
            final long result = dBase.insert("LEAD_HAS_TAG", null, cv);
            LoggerFactory.obtainLogger(TAG).d("saveLeadQualifiers# result = " + result);
        }
    }

    /**
     * Inserts the selected values of the lead's surveys into the LEAD_HAS_TAG table
     */
    private void saveLeadSurveys(final Lead lead) {
        final List<Tag> surveys = lead.getSurveys();
        for (Tag survey : surveys) {
            LoggerFactory.obtainLogger(TAG).d("saveLeadSurveys# survey = " + survey);
            List<TagValue> values = survey.getValues();
            for (TagValue value : values) {
                LoggerFactory.obtainLogger(TAG).d("saveLeadSurveys# *** value = " + value);
                // Only selected values are stored, one row each, with the value's id and its
                // comment in the value column. A survey with no selected value leaves no row, so
                // fillLeadWithTag will not bring it back.
                if (value.isSelected()) {
                    LoggerFactory.obtainLogger(TAG).d("saveLeadSurveys# *** value.isSelected = " + value.isSelected());
                    final ContentValues cv = new ContentValues();
                    cv.put("lead_scan_code", lead.getScanCode());
                    cv.put("tag_id", survey.getId());
                    cv.put("tag_value_id", value.getId());
                    cv.put("value", value.getComment());
                    final long result = dBase.insert("LEAD_HAS_TAG", null, cv);
                    LoggerFactory.obtainLogger(TAG).d("saveLeadSurveys# result = " + result);
                }
            }
        }
    }

    /**
     * Returns Tag object by its id
     * @param tagId tag id
     * @return Tag object or null if none
     */
    private Tag findTag(int tagId) {
        // Searches visible SURVEY_SINGLE tags, then visible SURVEY_MULTI tags, then visible
        // qualifiers, then all documents. Each list is reloaded from the database on every call,
        // so one lookup may run four tag queries.
        for (Tag tag : getTagsByType(TagType.SURVEY_SINGLE, false)) {
            if (tag.getId() == tagId) {
                return tag;
            }
        }
        for (Tag tag : getTagsByType(TagType.SURVEY_MULTI, false)) {
            if (tag.getId() == tagId) {
                return tag;
            }
        }
        for (Tag tag : getTagsByType(TagType.QUALIFIER, false)) {
            if (tag.getId() == tagId) {
                return tag;
            }
        }
        for (Tag tag : getTagsByType(TagType.DOCUMENT, false)) {
            if (tag.getId() == tagId) {
                return tag;
            }
        }
        // A hidden survey or qualifier, or an id no longer in TAG, ends here with null.
        return null;
    }

    /**
     * Store qualifiers, surveys and documents in the specified lead.
     *
     * @param lead
     */
    private void fillLeadWithTag(final Lead lead) {
        // Clears qualifiers and surveys before rebuilding them from the LEAD_HAS_TAG rows for this
        // scan code.
        lead.removeAllQualifiers();
        lead.removeAllSurveys();

        Cursor tagCursor = null;
        try {
            openDataBase();
            tagCursor = dBase.query("LEAD_HAS_TAG", null, "lead_scan_code=?",
                    new String[] {lead.getScanCode()}, null, null, null);
            if (tagCursor.moveToFirst()) {
                final int tagIdIndex = tagCursor.getColumnIndex("tag_id");
                final int tagValueIdIndex = tagCursor.getColumnIndex("tag_value_id");
                final int tagValueIndex = tagCursor.getColumnIndex("value");
                do {
                    // Each row gets a fresh Tag from findTag. A multi survey stored as two rows
                    // therefore arrives as two Tag objects, each given its own row's value id and
                    // comment before addSurvey. Rows whose tag is not found are skipped.
                    Tag tag = findTag(tagCursor.getInt(tagIdIndex));
                    if (tag != null) {
                        if (tag.getTagType().equals(TagType.QUALIFIER)) {
                            lead.addQualifier(tag);
                        }
                        if (tag.getTagType().equals(TagType.SURVEY_SINGLE)
                                || tag.getTagType().equals(TagType.SURVEY_MULTI)) {
                            LoggerFactory.obtainLogger(TAG).d("fillLeadWithTag# tag_value_id = "
                                    + tagCursor.getInt(tagValueIdIndex) + ", value = " + tagCursor.getString(tagValueIndex));
                            tag.selectTagValue(tagCursor.getInt(tagValueIdIndex), tagCursor.getString(tagValueIndex));
                            lead.addSurvey(tag);
                        }
                        if (tag.getTagType().equals(TagType.DOCUMENT)) {
                            lead.addDocument(tag);
                        }
                    }
                } while (tagCursor.moveToNext());
            }
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(tagCursor);
        }
    }

    /**
     * Save picture in database
     *
     * @param picture data object
     */
    public synchronized void savePicture(final Picture picture) {
        LoggerFactory.obtainLogger(TAG).d("savePicture# started, picture = " + picture);
        // result stays -1 when the insert reports failure or throws; it only chooses the final log
        // message.
        long result = -1;
        try {
            openDataBase();
            dBase.beginTransaction();
            final ContentValues cv = new ContentValues();
            cv.put("lead_scan_code", picture.getScanCode());
            cv.put("server_id", picture.getServerId());
            cv.put("pic", picture.getPic());
            result = dBase.insert("PICTURE", null, cv);
            dBase.setTransactionSuccessful();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
        LoggerFactory.obtainLogger(TAG).d("savePicture# finished" + (result != -1 ? " successfully" : " with failure"));
    }

    /**
     * Updates picture in the database
     *
     * @param picture data object
     */
    public synchronized void updatePicture(final Picture picture) {
        LoggerFactory.obtainLogger(TAG).d("updatePicture# started, picture = " + picture);
        try {
            openDataBase();
            dBase.beginTransaction();
            final ContentValues cv = new ContentValues();
            cv.put("server_id", picture.getServerId());
            cv.put("pic", picture.getPic());
            // Matches the row by its local id and replaces server_id and pic; the lead_scan_code
            // link is left as it was.
            dBase.update("PICTURE", cv, "id=?", new String[] { String.valueOf(picture.getId()) });
            dBase.setTransactionSuccessful();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
        LoggerFactory.obtainLogger(TAG).d("updatePicture# finished");
    }

    /**
     * Deletes picture in the database
     *
     * @param picture
     */
    public synchronized void deletePicture(final Picture picture) {
        LoggerFactory.obtainLogger(TAG).d("deletePicture# started, picture = " + picture);
        try {
            openDataBase();
            dBase.beginTransaction();
            // Rows are matched by the pic value, not by id, so every row with the same pic is
            // removed.
            dBase.delete("PICTURE", "pic=?", new String[] {picture.getPic()});
            dBase.setTransactionSuccessful();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.endTransaction();
            dBase.close();
        }
        LoggerFactory.obtainLogger(TAG).d("deletePicture# finished");
    }

    /**
     * @return List<Picture>
     */
    public synchronized List<Picture> getNotSynchronizePictureList() {
        List<Picture> result = null;
        Cursor cursor = null;
        LoggerFactory.obtainLogger(TAG).d("getNotSynchronizePictureList# started");
        try {
            openDataBase();
            // server_id -1 marks a picture not yet uploaded. Returns null, not an empty list, when
            // none are found or the query fails.
            cursor = dBase.query("PICTURE", new String[] {"id", "lead_scan_code", "server_id", "pic"},
                    "server_id=?", new String[] { "-1" }, null, null, null);
            if (cursor.moveToFirst()) {
                result = new ArrayList<Picture>(cursor.getCount());
                final int idIndex = cursor.getColumnIndex("id");
                final int leadIndex = cursor.getColumnIndex("lead_scan_code");
                final int serverIdIndex = cursor.getColumnIndex("server_id");
                final int picIndex = cursor.getColumnIndex("pic");
                do {
                    final Picture p = new Picture(cursor.getInt(idIndex), cursor.getString(leadIndex),
                            cursor.getInt(serverIdIndex), cursor.getString(picIndex));
                    result.add(p);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getNotSynchronizePictureList# finished");
        return result;
    }

    /**
     * @return Picture object with -1 server id
     */
    public synchronized Picture getNonSynchronizedPicture() {
        Picture result = null;
        Cursor cursor = null;
        LoggerFactory.obtainLogger(TAG).d("getNonSynchronizedPicture# started");
        try {
            openDataBase();
            // The final "1" is the LIMIT, so at most one unsynced picture comes back, with no
            // ordering; null when there is none.
            cursor = dBase.query("PICTURE", new String[] {"id", "lead_scan_code", "server_id", "pic"},
                    "server_id=?", new String[] { "-1" }, null, null, null, "1");
            if (cursor.moveToFirst()) {
                final int idIndex = cursor.getColumnIndex("id");
                final int leadIndex = cursor.getColumnIndex("lead_scan_code");
                final int serverIdIndex = cursor.getColumnIndex("server_id");
                final int picIndex = cursor.getColumnIndex("pic");
                result = new Picture(cursor.getInt(idIndex), cursor.getString(leadIndex),
                        cursor.getInt(serverIdIndex), cursor.getString(picIndex));
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getNonSynchronizedPicture# finished");
        return result;
    }

    /**
     * @return the number of unsynchronized Photos
     */
    public synchronized int getNonSynchronizedPicturesCount() {
        LoggerFactory.obtainLogger(TAG).d("getNonSynchronizedPicturesCount# started");
        int qty = 0;
        Cursor cursor = null;
        try {
            openDataBase();
            // Returns 0 both when no picture is pending and when the query fails.
            cursor = dBase.query("PICTURE", new String[] {"id", "lead_scan_code", "server_id", "pic"},
                    "server_id=?", new String[] { "-1" }, null, null, null);
            if (cursor.moveToFirst()) {
                qty = cursor.getCount();
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getNonSynchronizedPicturesCount# finished");
        return qty;
    }

    /**
     * @return List<Picture>
     */
    public synchronized List<Picture> getLeadPictureList(String scanCode) {
        List<Picture> result = null;
        Cursor cursor = null;
        LoggerFactory.obtainLogger(TAG).d("getLeadPictureList# started, leadId = " + scanCode);

        try {
            openDataBase();
            // Newest pictures come first by descending id; null when the lead has none or the read
            // fails.
            cursor = dBase.query("PICTURE", new String[] {"id", "lead_scan_code", "server_id", "pic"},
                    "lead_scan_code=?", new String[] {scanCode}, null, null, "id DESC");
            if (cursor.moveToFirst()) {
                result = new ArrayList<Picture>(cursor.getCount());
                final int idIndex = cursor.getColumnIndex("id");
                final int leadIndex = cursor.getColumnIndex("lead_scan_code");
                final int serverIdIndex = cursor.getColumnIndex("server_id");
                final int picIndex = cursor.getColumnIndex("pic");
                do {
                    final Picture picture = new Picture(cursor.getInt(idIndex),
                            cursor.getString(leadIndex), cursor.getInt(serverIdIndex), cursor.getString(picIndex));
                    result.add(picture);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getLeadPictureList# finished");
        return result;
    }

    /**
     * Hide tag in the TAG table
     *
     * @param tag
     */
    public synchronized void hideTag(final Tag tag) {
        try {
            openDataBase();
            dBase.beginTransaction();
            final ContentValues cv = new ContentValues();
            cv.put("is_hidden", "1");
            // is_hidden is written as "1"; getTagsByType then keeps the tag out of the lists it
            // returns for isHidden false.
            dBase.update("TAG", cv, "id=?", new String[]{String.valueOf(tag.getId())});
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
        }
    }

    /**
     * Unhide tag in the TAG table
     *
     * @param tag
     */
    public synchronized void unhideTag(final Tag tag) {
        try {
            openDataBase();
            dBase.beginTransaction();
            final ContentValues cv = new ContentValues();
            cv.put("is_hidden", "0");
            // Setting is_hidden back to 0 returns the tag to the visible lists of getTagsByType
            // and makes it eligible again for getUnsyncedTags.
            dBase.update("TAG", cv, "id=?", new String[]{String.valueOf(tag.getId())});
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
        }
    }

    /**
     * Update tags in the TAG table
     *
     * @param tags
     */
    public synchronized void updateTagList(final List<Tag> tags) {
        LoggerFactory.obtainLogger(TAG).d("updateTagList# tags = " + tags);
        try {
            openDataBase();
            dBase.beginTransaction();
            // Each tag row is updated by local id with its name, server id, type and report type,
            // and is made visible again. All tags and their values commit together in one
            // transaction.
            for (Tag tag : tags) {
                final ContentValues cv = new ContentValues();
                cv.put("name", tag.getName());
                cv.put("server_id", tag.getServerId());
                cv.put("type", tag.getType());
                cv.put("report_type", tag.getReportType());
                cv.put("is_hidden", "0");
                dBase.update("TAG", cv, "id=?", new String[]{String.valueOf(tag.getId())});
                updateTagValueList(tag.getValues());
            }
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
        }
    }

    /**
     * Copies only each value's server_id onto the TAG_VALUE row with the same local id, inside the
     * caller's transaction; the value text and type are left alone.
     */
    private void updateTagValueList(final List<TagValue> tagValues) {
        for (TagValue value : tagValues) {
            final ContentValues cv = new ContentValues();
            cv.put("server_id", value.getServerId());
            dBase.update("TAG_VALUE", cv, "id=?", new String[]{String.valueOf(value.getId())});
        }
    }

    /**
     * Create a new tag in the TAG table
     *
     * @param tag
     */
    public synchronized long saveTag(final Tag tag) {
        long result = -1;
        LoggerFactory.obtainLogger(TAG).d("saveTag# started, tag = " + tag);
        try {
            openDataBase();
            dBase.beginTransaction();
            final ContentValues cv = new ContentValues();
            cv.put("name", tag.getName());
            cv.put("server_id", tag.getServerId());
            cv.put("type", tag.getType());
            cv.put("report_type", tag.getReportType());
            cv.put("is_hidden", "0");
            // The new row id from insert becomes tag_id for every value inserted next, all in one
            // transaction.
            result = dBase.insert("TAG", null, cv);
            LoggerFactory.obtainLogger(TAG).d("saveTag# tagId = " + result);
            saveTagValueList(tag.getValues(), result);
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception ex) {
            LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
        } finally {
            dBase.close();
        }
        LoggerFactory.obtainLogger(TAG).d("saveTag# finished");
        return result;
    }

    /**
     * Inserts one TAG_VALUE row per value under tagId, using the caller's open database and
     * transaction.
     */
    private void saveTagValueList(final List<TagValue> tagValues, long tagId) {
        for (TagValue value : tagValues) {
            final ContentValues cv = new ContentValues();
            cv.put("tag_id", tagId);
            cv.put("value", value.getValue());
            cv.put("server_id", value.getServerId());
            cv.put("type", value.getType());
            dBase.insert("TAG_VALUE", null, cv);
        }
    }

    /**
     * @return list of tags without server id
     */
    public synchronized List<Tag> getUnsyncedTags() {
        Cursor cursor = null;
        List<Tag> tags = new ArrayList<Tag>();
        try {
            openDataBase();
            dBase.beginTransaction();
            // Visible tags whose server_id is still -1. Each tag's values are read with a second
            // cursor on the same database and closed right after.
            cursor = dBase.query("TAG", null, "is_hidden=0 AND server_id=-1", null, null, null, null);
            if (cursor.moveToFirst()) {
                final int idIndex = cursor.getColumnIndex("id");
                final int serverIdIndex = cursor.getColumnIndex("server_id");
                final int typeIndex = cursor.getColumnIndex("type");
                final int nameIndex = cursor.getColumnIndex("name");
                final int reportTypeIndex = cursor.getColumnIndex("report_type");
                final int isHiddenIndex = cursor.getColumnIndex("is_hidden");
                do {
                    final Tag tag = new Tag(cursor.getInt(idIndex), cursor.getInt(serverIdIndex), cursor.getInt(typeIndex),
                            cursor.getString(nameIndex), cursor.getInt(reportTypeIndex), cursor.getInt(isHiddenIndex));
                    Cursor tagValueCursor = null;
                    try {
                        tagValueCursor = dBase.query("TAG_VALUE", null, "tag_id=?", new String[]{cursor.getString(idIndex)}, null, null, null);
                        if (tagValueCursor.moveToFirst()) {
                            final int idVIndex = tagValueCursor.getColumnIndex("id");
                            final int serverIdVIndex = tagValueCursor.getColumnIndex("server_id");
                            final int typeVIndex = tagValueCursor.getColumnIndex("type");
                            final int valueVIndex = tagValueCursor.getColumnIndex("value");
                            do {
                                final TagValue tagValue = new TagValue(tagValueCursor.getInt(idVIndex), tagValueCursor.getInt(serverIdVIndex),
                                        tagValueCursor.getInt(typeVIndex), tagValueCursor.getString(valueVIndex));
                                tag.addValue(tagValue);
                            } while (tagValueCursor.moveToNext());
                        }
                    } finally {
                        IOUtils.safeCursorClose(tagValueCursor);
                    }
                    tags.add(tag);
                } while (cursor.moveToNext());
            }
            dBase.setTransactionSuccessful();
            dBase.endTransaction();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        } finally {
            dBase.close();
            IOUtils.safeCursorClose(cursor);
        }
        LoggerFactory.obtainLogger(TAG).d("getUnsyncedTags# tags = " + tags);
        return tags;
    }


    /**
     *  Retrieves Lead instance from the ATTENDEE table by its scan code
     * @param scanCode scan code
     * @return Lead instance
     */
    public synchronized Lead getAttendeeById(final String scanCode) {
        // Attendee lookups read the ATTENDEE table, where every field is decrypted, and attach no
        // tags.
        final Lead lead = selectLeadFromTable("ATTENDEE", scanCode);
        LoggerFactory.obtainLogger(TAG).d("getAttendeeById# lead from the ATTENDEE_TABLE = " + lead);
        return lead;
    }

    public synchronized List<Lead> getLeadsByIdPattern(final String idPattern) {
        // Substring search on scan codes in the LEAD table, with tags filled for each match.
        return selectLeadsFromTable(idPattern);
    }

    /**
     *  Retrieves Lead instance from the LEAD table by its scan code
     * @param scanCode scan code
     * @return Lead instance
     */
    public synchronized Lead getLeadById(final String scanCode) {
        // selectLeadFromTable has closed its database by now, so fillLeadWithTag opens it again to
        // add qualifiers, surveys and documents.
        final Lead lead = selectLeadFromTable("LEAD", scanCode);
        LoggerFactory.obtainLogger(TAG).d("getLeadById# lead from the LEAD_TABLE = " + lead);
        if (lead != null) {
            fillLeadWithTag(lead);
        }
        return lead;
    }

    public synchronized Lead getLeadFromLeadTable(final String scanCode) {
        // Reads the same row as getLeadById but leaves out its tags, which saves the LEAD_HAS_TAG
        // and TAG queries.
        return selectLeadFromTable("LEAD", scanCode);
    }

    /**
     * Retrieves a list of qualifier tags.
     *
     * @param withHidden when set only hidden tags are returned, otherwise only visible ones
     * @return  a list of qualifier tags
     */
    public synchronized List<Tag> getQualifiers(final boolean withHidden) {
        return getTagsByType(TagType.QUALIFIER, withHidden);
    }

    /**
     * Retrieves a list of surveys tags.
     *
     * @param withHidden when set only hidden tags are returned, otherwise only visible ones
     * @return  a list of surveys tags
     */
    public synchronized List<Tag> getSurveys(final boolean withHidden) {
        // SURVEY_SINGLE tags come first, then SURVEY_MULTI, each list from its own query and
        // transaction.
        final List<Tag> surveyList = new ArrayList<Tag>();
        final List<Tag> single = getTagsByType(TagType.SURVEY_SINGLE, withHidden);
        final List<Tag> multi = getTagsByType(TagType.SURVEY_MULTI, withHidden);
        for (Tag tag : single) {
            surveyList.add(tag);
        }
        for (Tag tag : multi) {
            surveyList.add(tag);
        }
        return surveyList;
    }

    /**
     * Retrieves a list of document tags.
     *
     * @return  a list of document tags
     */
    public synchronized List<Tag> getDocuments() {
        // Documents are returned whatever their is_hidden value, because getTagsByType ignores the
        // flag for them.
        return getTagsByType(TagType.DOCUMENT, false);
    }

    /**
     * Must run before any other method. It stores the key, builds a version 1 helper for the file
     * and loads the field lists. The helper opens the file only on the first openDataBase.
     */
    public synchronized void attach(final Context context, final File dbFile, final String key) {
        dbKey = key;
        dHelper = new DBHelper(context, dbFile.getAbsolutePath(), null, 1);
        getMetaData();
    }

    private void openDataBase() {
        SQLiteDatabase db = dHelper.getWritableDatabase();
        // The helper hands back the database it has open already; a nested open takes one more
        // reference on it, so the nested close leaves it open for the caller.
        if (db == dBase) {
            db.acquireReference();
        }
        // When db differs from dBase, as on first use or after the last reference was closed, no
        // extra reference is taken, and the caller's own close balances this open.
        dBase = db;
    }

    private void openReadableDataBase() {
        // Replaces dBase with the helper's readable database without taking an extra reference.
        dBase = dHelper.getReadableDatabase();
    }

    /**
     * These getters hand out the shared lists themselves, not copies, so a caller's changes show
     * up in leads built afterwards.
     */
    public synchronized List<Field> getBaseViewFields() {
        return BASE_VIEW_FIELDS;
    }

    public synchronized List<Field> getExtendedViewFields() {
        return EXTENDED_VIEW_FIELDS;
    }

    public synchronized List<String> getCommonViewFieldNames() {
        return COMMON_VIEW_FIELD_NAMES;
    }

    public synchronized List<Field> getAllFields() {
        return ALL_FIELDS;
    }

    public synchronized String getDbKey() {
        return dbKey;
    }

    private boolean isSystemField(String name) {
        // getNewLead and selectLeadFromTable skip these four names in their field loops and read
        // them through dedicated setters instead.
        return "_scan_code".equals(name)
                || "_scan_timestamp".equals(name)
                || "_note".equals(name)
                || "_tote_bag".equals(name);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DataBaseManager");
        sb.append("{dbKey='").append(dbKey).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
