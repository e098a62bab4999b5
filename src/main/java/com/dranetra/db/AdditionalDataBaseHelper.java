/*
 * Stores the shows this device has joined and the accounts each show is shared with, in two SQLite
 * tables managed through SQLiteOpenHelper. Each public call opens the writable database, does its
 * work and closes the helper in a finally block, so no connection stays open between calls.
 * Whole-show writes go through saveEvents, which updates existing rows in place or inserts new
 * ones inside one transaction. Single-column setters share updateEvent and single-column getters
 * share readEventColumn. Errors are logged and swallowed, so callers get empty lists, null, 0 or
 * Date(0) instead of exceptions.
 */
package com.dranetra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.IOUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's own store of the shows this device has joined, keyed by event token, and of the
 * accounts each show is shared with. Every method is synchronized and closes the database before
 * returning, so deleting the file at getDbPath forgets all shows and the next call starts a new
 * one.
 */
public class AdditionalDataBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = AdditionalDataBaseHelper.class.getSimpleName();

    /**
     * Resolved through the context's database directory in getDbPath, so the path returned there
     * is this helper's file.
     */
    private static final String DATABASE_NAME = "additional.db";
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when the file on disk carries a lower
     * version than this.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Both tables name their show column TOKEN; that shared column is the only link between them.
     */
    private static final String EVENTS_TABLE = "events";
    private static final String TOKEN = "token";
    private static final String EVENT_KEY = "event_key";
    private static final String NAME = "name";
    private static final String EVENT_ID = "event_id";
    private static final String START_DATE = "start_date";
    private static final String END_DATE = "end_date";
    /**
     * Columns from here to IMAGE_URL hold per-device state; saveEvents writes them only when it
     * inserts a new show and leaves them untouched on update.
     */
    private static final String DB_VERSION = "db_version";
    private static final String DOWNLOAD_TIME = "download_time";
    private static final String SYNC_TIME = "sync_time";
    private static final String RELOAD_IMAGE = "reload_image";
    private static final String IMAGE_URL = "image_url";
    private static final String DEVICE_NICKNAME = "device_nickname";

    private static final String ACCOUNTS_TABLE = "accounts";
    private static final String LOGIN = "login";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String ACCOUNT_LINK = "account_link";
    private static final String SYNCED = "synced";

    /**
     * Values are bound as selection arguments rather than concatenated into the SQL text.
     */
    private static final String TOKEN_WHERE = TOKEN + " = ?";
    /**
     * Matches the accounts table's composite primary key, so it selects at most one row.
     */
    private static final String ACCOUNT_WHERE = TOKEN + " = ? AND " + LOGIN + " = ?";

    /**
     * Used only by getDbPath to resolve the file location.
     */
    private final Context context;

    public AdditionalDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // No -wal file may outlive the main file when that is deleted.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // TOKEN as primary key allows one row per show; dates are stored as epoch milliseconds and
        // flags as 0 or 1.
        db.execSQL("CREATE TABLE " + EVENTS_TABLE + " (" +
                TOKEN + " TEXT PRIMARY KEY," +
                EVENT_KEY + " TEXT," +
                NAME + " TEXT," +
                EVENT_ID + " INTEGER," +
                START_DATE + " INTEGER," +
                END_DATE + " INTEGER," +
                DB_VERSION + " INTEGER DEFAULT 0," +
                DOWNLOAD_TIME + " INTEGER DEFAULT 0," +
                SYNC_TIME + " INTEGER DEFAULT 0," +
                RELOAD_IMAGE + " INTEGER DEFAULT 0," +
                IMAGE_URL + " TEXT," +
                DEVICE_NICKNAME + " TEXT)");
        // The composite key lets one login appear under several shows but only once per show;
        // saveAccount's replace-on-conflict relies on it.
        db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (" +
                TOKEN + " TEXT," +
                LOGIN + " TEXT," +
                ACCOUNT_NAME + " TEXT," +
                ACCOUNT_LINK + " TEXT," +
                SYNCED + " INTEGER DEFAULT 0," +
                "PRIMARY KEY (" + TOKEN + ", " + LOGIN + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A one-element list with replaceAll false, so other stored shows are neither deleted nor
     * changed.
     */
    public synchronized void saveEvent(Event event) {
        List<Event> events = new ArrayList<Event>();
        events.add(event);
        saveEvents(events, false);
    }

    /**
     * Replaces the stored list: shows not in the new list are deleted with their accounts.
     */
    public synchronized void saveEventList(List<Event> eventList) {
        // Example: stored shows A and B, new list B and C; A and its accounts are deleted, B is
        // updated, C is inserted.
        saveEvents(eventList, true);
    }

    public synchronized List<Event> getEventList() {
        List<Event> events = new ArrayList<Event>();
        Cursor cursor = null;
        try {
            // Ordered by rowid, which follows insertion order; shows updated in place keep their
            // position.
            cursor = getWritableDatabase().query(EVENTS_TABLE, null, null, null, null, null, "rowid");
            while (cursor.moveToNext()) {
                events.add(readEvent(cursor));
            }
        } catch (Exception e) {
            // On failure the list holds whatever rows were read before the exception, possibly
            // none.
            LoggerFactory.obtainLogger(TAG).e("getEventList failed", e);
        } finally {
            IOUtils.safeCursorClose(cursor);
            close();
        }
        return events;
    }

    /**
     * Null for an unknown or null token.
     */
    public synchronized Event getEvent(String token) {
        if (token == null) {
            return null;
        }
        Event event = null;
        Cursor cursor = null;
        try {
            // TOKEN is the primary key, so moveToFirst is enough to find the only possible match.
            cursor = getWritableDatabase().query(EVENTS_TABLE, null, TOKEN_WHERE, new String[]{token}, null, null, null);
            if (cursor.moveToFirst()) {
                event = readEvent(cursor);
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("getEvent failed", e);
        } finally {
            IOUtils.safeCursorClose(cursor);
            close();
        }
        return event;
    }

    public synchronized void deleteEvent(String token) {
        if (token == null) {
            return;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Accounts are removed explicitly because the schema declares no foreign key that
            // would cascade.
            db.delete(EVENTS_TABLE, TOKEN_WHERE, new String[]{token});
            db.delete(ACCOUNTS_TABLE, TOKEN_WHERE, new String[]{token});
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("deleteEvent failed", e);
        } finally {
            close();
        }
    }

    public synchronized String getDbPath() {
        // Closes first so the helper holds no open handle on the file when the caller copies or
        // deletes it.
        close();
        return context.getDatabasePath(DATABASE_NAME).getPath();
    }

    public synchronized void updateSyncedTime(String token, long syncedTime) {
        ContentValues values = new ContentValues();
        values.put(SYNC_TIME, syncedTime);
        // Does nothing for a null token, and an unknown token matches zero rows, so no row is
        // created.
        updateEvent(token, values);
    }

    /**
     * 0 when no sync has happened.
     */
    public synchronized long getSyncedTime(String token) {
        String value = readEventColumn(token, SYNC_TIME);
        // The column defaults to 0, so null comes only from a null or unknown token or a failed
        // read; e.g. an unknown token yields 0.
        return value == null ? 0 : Long.parseLong(value);
    }

    /**
     * Date(0) when the database was never downloaded.
     */
    public synchronized Date getEventDownloadTime(String token) {
        String value = readEventColumn(token, DOWNLOAD_TIME);
        // Download time defaults to 0, so a show never downloaded gives the epoch.
        return new Date(value == null ? 0 : Long.parseLong(value));
    }

    public synchronized void updateReloadImage(String token, boolean reloadImage) {
        ContentValues values = new ContentValues();
        // readEvent treats only 1 as true, so the flag must be written as exactly 1.
        values.put(RELOAD_IMAGE, reloadImage ? 1 : 0);
        updateEvent(token, values);
    }

    /**
     * Called after each database download: stores its version and the download time (now).
     */
    public synchronized void updateEventInfo(String token, int dbVersion) {
        ContentValues values = new ContentValues();
        values.put(DB_VERSION, dbVersion);
        // Taken from the device clock at call time, in milliseconds since the epoch.
        values.put(DOWNLOAD_TIME, System.currentTimeMillis());
        updateEvent(token, values);
    }

    /**
     * 0 when unknown.
     */
    public synchronized int getEventDBVersion(String token) {
        String value = readEventColumn(token, DB_VERSION);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Null until a nickname is saved for the show or the server sent one.
     */
    public synchronized String getDeviceNickname(String token) {
        return readEventColumn(token, DEVICE_NICKNAME);
    }

    public synchronized void saveDeviceNickname(String nickname, String token) {
        ContentValues values = new ContentValues();
        // A null nickname is written as SQL NULL, clearing any stored one.
        values.put(DEVICE_NICKNAME, nickname);
        updateEvent(token, values);
    }

    public synchronized void saveAccount(Account account, String token) {
        if (token == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(TOKEN, token);
            values.put(LOGIN, account.getLogin());
            values.put(ACCOUNT_NAME, account.getAccountName());
            values.put(ACCOUNT_LINK, account.getAccountLink());
            values.put(SYNCED, account.isSynced() ? 1 : 0);
            // CONFLICT_REPLACE removes an existing row with the same token and login before
            // inserting, so saving twice leaves one row; the replacement can get a new rowid and
            // move later in getAccountList's order.
            getWritableDatabase().insertWithOnConflict(ACCOUNTS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("saveAccount failed", e);
        } finally {
            close();
        }
    }

    public synchronized void removeAccount(Account account, String token) {
        if (token == null) {
            return;
        }
        try {
            // Only the login identifies the account; its other fields play no part in the match.
            getWritableDatabase().delete(ACCOUNTS_TABLE, ACCOUNT_WHERE, new String[]{token, account.getLogin()});
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("removeAccount failed", e);
        } finally {
            close();
        }
    }

    public synchronized void setAccountSynced(Account account, String token) {
        if (token == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(SYNCED, 1);
            getWritableDatabase().update(ACCOUNTS_TABLE, values, ACCOUNT_WHERE, new String[]{token, account.getLogin()});
            // The in-memory flag is set once update returns without throwing, even if no row
            // matched.
            account.setSynced(true);
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("setAccountSynced failed", e);
        } finally {
            close();
        }
    }

    public synchronized List<Account> getAccountList(String token) {
        List<Account> accounts = new ArrayList<Account>();
        if (token == null) {
            return accounts;
        }
        Cursor cursor = null;
        try {
            // Rowid order, i.e. the order accounts were inserted or last replaced.
            cursor = getWritableDatabase().query(ACCOUNTS_TABLE, null, TOKEN_WHERE, new String[]{token}, null, null, "rowid");
            while (cursor.moveToNext()) {
                Account account = new Account(cursor.getString(cursor.getColumnIndex(ACCOUNT_NAME)),
                        cursor.getString(cursor.getColumnIndex(LOGIN)));
                account.setAccountLink(cursor.getString(cursor.getColumnIndex(ACCOUNT_LINK)));
                // Stored as 0 or 1; any value other than 1 reads as not synced.
                account.setSynced(cursor.getInt(cursor.getColumnIndex(SYNCED)) == 1);
                accounts.add(account);
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("getAccountList failed", e);
        } finally {
            IOUtils.safeCursorClose(cursor);
            close();
        }
        return accounts;
    }

    /**
     * Null when none was saved.
     */
    public synchronized String getEventImageURL(String token) {
        return readEventColumn(token, IMAGE_URL);
    }

    public synchronized void saveEventImageURL(String url, String token) {
        ContentValues values = new ContentValues();
        // Does nothing for a null token; for an unknown token the update matches no row.
        values.put(IMAGE_URL, url);
        updateEvent(token, values);
    }

    /**
     * A show already stored keeps its local state (database version, download and sync times,
     * image URL) and its nickname unless the event carries one; a new show takes all from the
     * event.
     */
    private void saveEvents(List<Event> events, boolean replaceAll) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // Deletions and upserts commit together: if any step throws, setTransactionSuccessful
            // is skipped and endTransaction rolls everything back.
            db.beginTransaction();
            if (replaceAll) {
                // Tokens of the incoming list; any stored token missing from this set is stale.
                Set<String> tokens = new HashSet<String>();
                for (Event event : events) {
                    tokens.add(event.getToken());
                }
                Cursor cursor = db.query(EVENTS_TABLE, new String[]{TOKEN}, null, null, null, null, null);
                // Stale tokens are collected first and deleted only after the cursor is closed,
                // not while iterating it.
                List<String> stale = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    if (!tokens.contains(cursor.getString(0))) {
                        stale.add(cursor.getString(0));
                    }
                }
                cursor.close();
                for (String token : stale) {
                    db.delete(EVENTS_TABLE, TOKEN_WHERE, new String[]{token});
                    db.delete(ACCOUNTS_TABLE, TOKEN_WHERE, new String[]{token});
                }
            }
            for (Event event : events) {
                // Values start without TOKEN and the local-state columns, so an update leaves
                // those stored values as they are.
                ContentValues values = new ContentValues();
                values.put(EVENT_KEY, event.getKey());
                values.put(NAME, event.getName());
                values.put(EVENT_ID, event.getEventId());
                // A null date is stored as 0 and read back by readEvent as Date(0).
                values.put(START_DATE, event.getStartDate() == null ? 0 : event.getStartDate().getTime());
                values.put(END_DATE, event.getEndDate() == null ? 0 : event.getEndDate().getTime());
                values.put(RELOAD_IMAGE, event.isReloadImage() ? 1 : 0);
                // Left out when null so an update keeps the nickname already stored instead of
                // clearing it.
                if (event.getDeviceNickname() != null) {
                    values.put(DEVICE_NICKNAME, event.getDeviceNickname());
                }
                // update returns the number of rows changed; 0 means no row for this token, so the
                // same values plus token and local state are inserted.
                if (db.update(EVENTS_TABLE, values, TOKEN_WHERE, new String[]{event.getToken()}) == 0) {
                    values.put(TOKEN, event.getToken());
                    values.put(DB_VERSION, event.getDbVersion());
                    values.put(DOWNLOAD_TIME, event.getDbDownloadTime().getTime());
                    values.put(SYNC_TIME, event.getDbSyncTime().getTime());
                    db.insert(EVENTS_TABLE, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("saveEvents failed", e);
        } finally {
            // If getWritableDatabase or beginTransaction threw, no transaction is open and
            // endTransaction must not be called.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            close();
        }
    }

    /**
     * Shared by all single-column setters; a null token returns before the database is opened, and
     * an unknown token changes nothing.
     */
    private void updateEvent(String token, ContentValues values) {
        if (token == null) {
            return;
        }
        try {
            getWritableDatabase().update(EVENTS_TABLE, values, TOKEN_WHERE, new String[]{token});
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("updateEvent failed", e);
        } finally {
            close();
        }
    }

    /**
     * Returns the column as text; null for a null or unknown token, a NULL value or a failed
     * query.
     */
    private String readEventColumn(String token, String column) {
        if (token == null) {
            return null;
        }
        String value = null;
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().query(EVENTS_TABLE, new String[]{column}, TOKEN_WHERE, new String[]{token}, null, null, null);
            if (cursor.moveToFirst()) {
                // getString on an INTEGER column yields its decimal text, which the numeric
                // getters parse back.
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("readEventColumn failed", e);
        } finally {
            IOUtils.safeCursorClose(cursor);
            close();
        }
        return value;
    }

    /**
     * Maps the cursor's current row; the caller owns positioning and closing the cursor.
     */
    private Event readEvent(Cursor cursor) {
        // A stored 0 in either date column becomes Date(0), not null.
        Event event = new Event(cursor.getString(cursor.getColumnIndex(TOKEN)),
                cursor.getString(cursor.getColumnIndex(EVENT_KEY)),
                cursor.getString(cursor.getColumnIndex(NAME)),
                cursor.getInt(cursor.getColumnIndex(EVENT_ID)),
                new Date(cursor.getLong(cursor.getColumnIndex(START_DATE))),
                new Date(cursor.getLong(cursor.getColumnIndex(END_DATE))));
        event.setDbVersion(cursor.getInt(cursor.getColumnIndex(DB_VERSION)));
        event.setDbDownloadTime(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_TIME)));
        event.setDbSyncTime(cursor.getLong(cursor.getColumnIndex(SYNC_TIME)));
        event.setReloadImage(cursor.getInt(cursor.getColumnIndex(RELOAD_IMAGE)) == 1);
        // Null here when the column was never set, matching getDeviceNickname.
        event.setDeviceNickname(cursor.getString(cursor.getColumnIndex(DEVICE_NICKNAME)));
        return event;
    }
}
