/*
 * Keeps app settings as name/value rows in a Settings table and temperature checks in a
 * TemperatureRecordings table, both in one SQLite file opened through SQLiteOpenHelper. Each
 * public data method gets the database, works inside a try block whose exceptions are logged
 * rather than passed on, and closes the database in finally. Writes run in a transaction that is
 * marked successful only at the end, so an exception midway rolls back every change of that call.
 * Recordings move through a sync cycle: they are listed by GetUnsyncedTemperatureRecordings while
 * their SyncDate is 0, then stamped by UpdateUnsyncedTemperatureRecording. Settings are written by
 * InsertSettings or UpdateSettings and read back by GetSettings, which falls back to defaults for
 * missing rows.
 */
package com.dranetra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranetra.entities.RocSettings;
import com.dranetra.entities.TemperatureRecording;
import com.dranetra.logging.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SessionsDatabase extends SQLiteOpenHelper
{
	/**
	 * Stored as text in the TEMPERATURE_RECORDING_UNITS setting; Fahrenheit is the value onUpgrade
	 * seeds and the one GetSettings uses when that row is absent.
	 */
	public static final String TEMPERATURE_RECORDING_UNITS_TYPE_CELSIUS = "Celsius";
	public static final String TEMPERATURE_RECORDING_UNITS_TYPE_FAHRENHEIT = "Fahrenheit";

	/**
	 * Stored as text in the TEMPERATURE_RECORDING_PASS_FAIL_MODE setting; Automatic is both the
	 * seeded value and the fallback in GetSettings.
	 */
	public static final String TEMPERATURE_RECORDING_PASS_FAIL_MODE_AUTOMATIC = "Automatic";
	public static final String TEMPERATURE_RECORDING_PASS_FAIL_MODE_MANUAL = "Manual";

	/**
	 * Default pass/fail threshold, stored as the text String.valueOf gives, e.g. "100.4", and
	 * parsed back with Cursor.getFloat.
	 */
	public static final float TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD_VALUE = 100.4f;

	private static final String TAG = SessionsDatabase.class.getSimpleName();

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored older version on the next
	 * open, so each new step there must be keyed to the version that introduces it.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String TABLE_ID_FIELD = "_id";
	/**
	 * Column positions passed to Cursor getters; they hold only because every query selects all
	 * columns and these come back in CREATE TABLE order, so adding or reordering columns means
	 * renumbering these constants.
	 */
	private static final int TABLE_ID_FIELD_INDEX = 0;

	private static final String SETTINGS_TABLE_NAME = "Settings";
	/**
	 * Each setting is its own row, with Name holding one of the SETTING_NAME_ keys and Value its
	 * text; nothing in the schema makes Name unique.
	 */
	private static final String SETTINGS_TABLE_NAME_FIELD = "Name";
	private static final int SETTINGS_TABLE_NAME_FIELD_INDEX = 1;
	private static final String SETTINGS_TABLE_VALUE_FIELD = "Value";
	private static final int SETTINGS_TABLE_VALUE_FIELD_INDEX = 2;
	private static final String SETTINGS_TABLE_CREATE = "CREATE TABLE " +
			SETTINGS_TABLE_NAME + " (" +
			TABLE_ID_FIELD + " INTEGER PRIMARY KEY," +
			SETTINGS_TABLE_NAME_FIELD + " TEXT," +
			SETTINGS_TABLE_VALUE_FIELD + " TEXT)";

	/**
	 * Keys stored in the Name column; InsertSettings writes the first nine, while UpdateSettings
	 * and GetSettings handle all thirteen.
	 */
	private static final String SETTING_NAME_ROOM_ID = "ROOM_ID";
	private static final String SETTING_NAME_ROOM = "ROOM_NAME";
	private static final String SETTING_NAME_SCAN_MODE = "SCAN_MODE";
	private static final String SETTING_NAME_SCAN_TYPE = "SCAN_TYPE";
	private static final String SETTING_NAME_BEEPER_TYPE = "BEEPER_TYPE";
	private static final String SETTING_NAME_BEEPER_VOLUME= "BEEPER_VOLUME";
	private static final String SETTING_NAME_POLL_FREQUENCY_INCREASE = "POLL_FREQUENCY_INCREASE";
	private static final String SETTING_NAME_DEMO_MODE = "DEMO_MODE";
	private static final String SETTING_NAME_SHOW_API_RESPONSE_TIME = "SHOW_API_RESPONSE_TIME";
	private static final String SETTING_NAME_TEMPERATURE_RECORDING_MODE = "TEMPERATURE_RECORDING_MODE";
	private static final String SETTING_NAME_TEMPERATURE_RECORDING_UNITS = "TEMPERATURE_RECORDING_UNITS";
	private static final String SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD = "TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD";
	private static final String SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_MODE = "TEMPERATURE_RECORDING_PASS_FAIL_MODE";

	private static final String TEMPERATURE_RECORDINGS_TABLE_NAME = "TemperatureRecordings";
	private static final String TEMPERATURE_RECORDINGS_TABLE_BADGE_ID_FIELD = "BadgeId";
	/**
	 * Indexes follow the CREATE statement below, from _id at 0 through SyncDate at 7;
	 * TEMPERATURE_READING_FIELD_INDEX is the position of the Reading column.
	 */
	private static final int TEMPERATURE_RECORDINGS_TABLE_BADGE_ID_FIELD_INDEX = 1;
	private static final String TEMPERATURE_RECORDINGS_TABLE_FIRSTNAME_FIELD = "FirstName";
	private static final int TEMPERATURE_RECORDINGS_TABLE_FIRSTNAME_FIELD_INDEX = 2;
	private static final String TEMPERATURE_RECORDINGS_TABLE_LASTNAME_FIELD = "LastName";
	private static final int TEMPERATURE_RECORDINGS_TABLE_LASTNAME_FIELD_INDEX = 3;
	private static final String TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD = "Timestamp";
	private static final int TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD_INDEX = 4;
	private static final String TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_RESULT_FIELD = "Result";
	private static final int TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_RESULT_FIELD_INDEX = 5;
	private static final String TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_READING_FIELD = "Reading";
	private static final int TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_READING_FIELD_INDEX = 6;
	private static final String TEMPERATURE_RECORDINGS_TABLE_SYNC_DATE_FIELD = "SyncDate";
	private static final int TEMPERATURE_RECORDINGS_TABLE_SYNC_DATE_FIELD_INDEX = 7;
	/**
	 * Reading is declared INTEGER but receives a float; under SQLite's INTEGER affinity 98.6 stays
	 * a REAL while 99.0 is stored as 99, and getFloat returns both as floats. A SyncDate of 0 is
	 * what marks a record as not yet synced.
	 */
	private static final String TEMPERATURE_RECORDINGS_TABLE_CREATE = "CREATE TABLE " +
			TEMPERATURE_RECORDINGS_TABLE_NAME + " (" +
			TABLE_ID_FIELD + " INTEGER PRIMARY KEY," +
			TEMPERATURE_RECORDINGS_TABLE_BADGE_ID_FIELD + " TEXT," +
			TEMPERATURE_RECORDINGS_TABLE_FIRSTNAME_FIELD + " TEXT," +
			TEMPERATURE_RECORDINGS_TABLE_LASTNAME_FIELD + " TEXT," +
			TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD + " INTEGER," +
			TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_RESULT_FIELD + " INTEGER," +
			TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_READING_FIELD + " INTEGER," +
			TEMPERATURE_RECORDINGS_TABLE_SYNC_DATE_FIELD + " INTEGER)";

	/**
	 * The file's path string is handed to SQLiteOpenHelper as the database name with the default
	 * cursor factory; nothing is opened until a get...Database call.
	 */
	public SessionsDatabase(Context context, File pathName)
	{
		super(context, pathName.getPath(), null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the file holds no database yet; it creates both tables but seeds no setting
	 * rows, so until settings are written GetSettings falls back to its own defaults.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The recordings table is built from the same statement onUpgrade uses, so fresh and
		// upgraded databases share the column order the index constants assume.
		db.execSQL(SETTINGS_TABLE_CREATE);

		// Temperature recordings table
		db.execSQL(TEMPERATURE_RECORDINGS_TABLE_CREATE);
	}

	/**
	 * Steps are cumulative: a version 1 database runs both blocks in order, a version 2 database
	 * only the second. Exceptions are logged and not rethrown here, so the open still completes
	 * and the helper records the new version even if a step failed.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		try
		{
			LoggerFactory.obtainLogger(TAG).d(String.format("onUpgrade, oldVersion:%d, newVersion:%d", oldVersion, newVersion));

			// At version 1 the recordings table did not exist; it is added along with a
			// TEMPERATURE_RECORDING_MODE row of "0", which GetSettings reads as false.
			if (oldVersion < 2)
			{
				db.execSQL(TEMPERATURE_RECORDINGS_TABLE_CREATE);

				ContentValues values = new ContentValues();
				values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_TEMPERATURE_RECORDING_MODE);
				values.put(SETTINGS_TABLE_VALUE_FIELD, "0");
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			// Seeds the three settings introduced at version 3 with the same values GetSettings
			// uses when a row is missing, e.g. the threshold as "100.4".
			if (oldVersion < 3)
			{
				ContentValues contentValues = new ContentValues();
				contentValues.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_TEMPERATURE_RECORDING_UNITS);
				contentValues.put(SETTINGS_TABLE_VALUE_FIELD, TEMPERATURE_RECORDING_UNITS_TYPE_FAHRENHEIT);
				db.insert(SETTINGS_TABLE_NAME, null, contentValues);

				contentValues = new ContentValues();
				contentValues.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_MODE);
				contentValues.put(SETTINGS_TABLE_VALUE_FIELD, TEMPERATURE_RECORDING_PASS_FAIL_MODE_AUTOMATIC);
				db.insert(SETTINGS_TABLE_NAME, null, contentValues);

				contentValues = new ContentValues();
				contentValues.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD);
				contentValues.put(SETTINGS_TABLE_VALUE_FIELD, String.valueOf(TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD_VALUE));
				db.insert(SETTINGS_TABLE_NAME, null, contentValues);
			}
		}
		catch (Exception e)
		{
			LoggerFactory.obtainLogger(TAG).e(String.format("Error in onUpgrade, error:%s", e));
		}
	}

	/**
	 * Add a new temperature recording to the database
	 */
	public synchronized void InsertTemperatureRecording(String badgeId, String firstName, String lastName, long timestamp, boolean result, float reading, long syncDate)
	{
		// The log shows result as 1 or 0 and reading to one decimal, e.g. 98.64f prints as 98.6;
		// the stored value keeps full float precision.
		LoggerFactory.obtainLogger(TAG).d(String.format("InsertTemperatureRecording, badgeId:%s, timestamp:%d, result:%s, reading:%.1f, syncDate:%d", badgeId, timestamp, (result ? "1" : "0"), reading, syncDate));

		SQLiteDatabase db = getWritableDatabase();

		try
		{
			ContentValues values = new ContentValues();

			// Anything thrown between here and setTransactionSuccessful leaves the transaction
			// unmarked, so endTransaction in finally rolls the insert back.
			db.beginTransaction();

			values.put(TEMPERATURE_RECORDINGS_TABLE_BADGE_ID_FIELD, badgeId);
			values.put(TEMPERATURE_RECORDINGS_TABLE_FIRSTNAME_FIELD, firstName);
			values.put(TEMPERATURE_RECORDINGS_TABLE_LASTNAME_FIELD, lastName);
			values.put(TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD, timestamp);
			// ContentValues binds the boolean as 1 or 0, which the readers turn back into a
			// boolean by comparing getInt with 1.
			values.put(TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_RESULT_FIELD, result);
			values.put(TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_READING_FIELD, reading);
			// Passing 0 leaves the record for GetUnsyncedTemperatureRecordings, which selects
			// exactly SyncDate = 0.
			values.put(TEMPERATURE_RECORDINGS_TABLE_SYNC_DATE_FIELD, syncDate);

			// Insert the recording into the temperature recordings table
			db.insert(TEMPERATURE_RECORDINGS_TABLE_NAME, null, values);

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			LoggerFactory.obtainLogger(TAG).e(String.format("Error in InsertTemperatureRecording, error:%s", e));
		}
		finally
		{
			// endTransaction has to run before close, since it commits or rolls back the
			// transaction open on this connection.
			db.endTransaction();
			// Closing after every call means the next method reopens the database; all these
			// methods are synchronized, so one call's close cannot run while another call on this
			// instance is still using the connection.
			db.close();
		}
	}

	/**
	 * Get the most recent temperature recording from the database
	 */
	public synchronized TemperatureRecording GetLastTemperatureRecording()
	{
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = null;
		TemperatureRecording resultRecording = null;

		// ORDER BY _id DESC picks the row inserted last, which need not be the one with the
		// greatest Timestamp; on an empty table moveToFirst is false and null is returned.
		try
		{
			// Get latest recording from database
			cursor = db.rawQuery("SELECT * FROM " + TEMPERATURE_RECORDINGS_TABLE_NAME + " ORDER BY _id DESC LIMIT 1", null);

			// If we got back a record, then convert it to a temperature recording
			if (cursor != null && cursor.moveToFirst())
			{
				String badgeId = cursor.getString(TEMPERATURE_RECORDINGS_TABLE_BADGE_ID_FIELD_INDEX);
				String firstName = cursor.getString(TEMPERATURE_RECORDINGS_TABLE_FIRSTNAME_FIELD_INDEX);
				String lastName = cursor.getString(TEMPERATURE_RECORDINGS_TABLE_LASTNAME_FIELD_INDEX);
				long timestamp = cursor.getLong(TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD_INDEX);
				// Only a stored 1 counts as true; 0, NULL or any other integer gives false.
				boolean result = cursor.getInt(TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_RESULT_FIELD_INDEX) == 1;
				float reading = cursor.getFloat(TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_READING_FIELD_INDEX);
				long syncDate = cursor.getLong(TEMPERATURE_RECORDINGS_TABLE_SYNC_DATE_FIELD_INDEX);

				// The constructor takes no names, so they are set afterwards.
				resultRecording = new TemperatureRecording(badgeId, timestamp, result, reading, syncDate);
				resultRecording.setFirstName(firstName);
				resultRecording.setLastName(lastName);
			}
		}
		catch (Exception e)
		{
			LoggerFactory.obtainLogger(TAG).e(String.format("Error in GetLastTemperatureRecording, error:%s", e));
		}
		finally
		{
			// The cursor is null if the query threw, and an open cursor is closed before the
			// database it came from.
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			db.close();
		}

		// Null when the table is empty or reading failed.
		return resultRecording;
	}

	/**
	 * Get all temperature recordings newer than the given timestamp, newest first
	 */
	public synchronized List<TemperatureRecording> GetRecentTemperatureRecordings(long timestamp)
	{
		// Created before the try so the method still returns a list on failure, holding whatever
		// rows were added before the exception.
		List<TemperatureRecording> temperatureRecordings = new ArrayList<>();

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = null;

		try
		{
			// Strict greater-than: passing 1000 returns a record stamped 1001 but not one stamped
			// 1000. The bound string is compared numerically because the column has INTEGER
			// affinity, and rows come newest Timestamp first.
			cursor = db.query(TEMPERATURE_RECORDINGS_TABLE_NAME, null, TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD + ">?", new String[] { String.valueOf(timestamp) }, null, null, TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD + " DESC");

			// If we got back any records, then convert each one to a temperature recording
			if (cursor != null && cursor.moveToFirst())
			{
				// The do/while reads the first row without another move because moveToFirst has
				// already positioned the cursor on it.
				do
				{
					String badgeId = cursor.getString(TEMPERATURE_RECORDINGS_TABLE_BADGE_ID_FIELD_INDEX);
					String firstName = cursor.getString(TEMPERATURE_RECORDINGS_TABLE_FIRSTNAME_FIELD_INDEX);
					String lastName = cursor.getString(TEMPERATURE_RECORDINGS_TABLE_LASTNAME_FIELD_INDEX);
					// Kept separate from the timestamp parameter, which is the lower bound of the
					// query.
					long recordingTimestamp = cursor.getLong(TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD_INDEX);
					boolean result = cursor.getInt(TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_RESULT_FIELD_INDEX) == 1;
					float reading = cursor.getFloat(TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_READING_FIELD_INDEX);
					long syncDate = cursor.getLong(TEMPERATURE_RECORDINGS_TABLE_SYNC_DATE_FIELD_INDEX);

					TemperatureRecording temperatureRecording = new TemperatureRecording(badgeId, recordingTimestamp, result, reading, syncDate);
					temperatureRecording.setFirstName(firstName);
					temperatureRecording.setLastName(lastName);

					temperatureRecordings.add(temperatureRecording);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			LoggerFactory.obtainLogger(TAG).e(String.format("Error in GetRecentTemperatureRecordings, error:%s", e));
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			db.close();
		}

		return temperatureRecordings;
	}

	/**
	 * Update an unsynced record in the database
	 */
	public synchronized void UpdateUnsyncedTemperatureRecording(String badgeId, long timestamp, long syncDate)
	{
		// Rows are matched on both BadgeId and Timestamp; if several share that pair all get the
		// new SyncDate, and if none match nothing changes and no error is raised.
		LoggerFactory.obtainLogger(TAG).d(String.format("UpdateUnsyncedTemperatureRecording, badgeId:%s, syncDate:%d", badgeId, syncDate));

		SQLiteDatabase db = getWritableDatabase();

		try
		{
			ContentValues values = new ContentValues();

			db.beginTransaction();

			// Any nonzero syncDate drops the row from GetUnsyncedTemperatureRecordings; passing 0
			// would leave it listed.
			values.put(TEMPERATURE_RECORDINGS_TABLE_SYNC_DATE_FIELD, syncDate);

			db.update(TEMPERATURE_RECORDINGS_TABLE_NAME,
					  values,
					  TEMPERATURE_RECORDINGS_TABLE_BADGE_ID_FIELD + "=? AND " + TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD + "=?",
					  new String[]{badgeId, String.valueOf(timestamp)});

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			LoggerFactory.obtainLogger(TAG).e(String.format("Error in UpdateUnsyncedTemperatureRecording, error:%s", e));
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Get all unsynced temperature recordings from the database
	 */
	public synchronized List<TemperatureRecording> GetUnsyncedTemperatureRecordings()
	{
		List<TemperatureRecording> resultTemperatureRecordings = new ArrayList<>();

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = null;

		try
		{
			// Unsynced means SyncDate exactly 0, and rows come oldest Timestamp first; first and
			// last names are not copied into these records.
			cursor = db.query(TEMPERATURE_RECORDINGS_TABLE_NAME, null, TEMPERATURE_RECORDINGS_TABLE_SYNC_DATE_FIELD + "=0", null, null, null, TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD + " ASC");

			// If we got back any records, then convert all of them to new temperature recording records
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					String badgeId = cursor.getString(TEMPERATURE_RECORDINGS_TABLE_BADGE_ID_FIELD_INDEX);
					long timestamp = cursor.getLong(TEMPERATURE_RECORDINGS_TABLE_TIMESTAMP_FIELD_INDEX);
					boolean result = cursor.getInt(TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_CHECK_RESULT_FIELD_INDEX) == 1;
					float reading = cursor.getFloat(TEMPERATURE_RECORDINGS_TABLE_TEMPERATURE_READING_FIELD_INDEX);
					long syncDate = cursor.getLong(TEMPERATURE_RECORDINGS_TABLE_SYNC_DATE_FIELD_INDEX);

					resultTemperatureRecordings.add(new TemperatureRecording(badgeId, timestamp, result, reading, syncDate));
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			LoggerFactory.obtainLogger(TAG).e(String.format("Error in GetLastTemperatureRecording, error:%s", e));
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			db.close();
		}

		return resultTemperatureRecordings;
	}

	/**
	 * Retrieve settings for the app
	 */
	public synchronized RocSettings GetSettings()
	{
		// Stays null if anything in the try throws or if the check before construction fails.
		RocSettings result = null;

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = null;

		try
		{
			// Fallbacks for any setting whose row is missing; the three temperature defaults match
			// the values onUpgrade seeds.
			int roomId = 0;
			String roomName = "";
			byte scanMode = -1;
			String scanType = "";
			String beeperType = "";
			String beeperVolume = "";
			boolean pollStatusFrequencyIncrease = false;
			boolean demoMode = false;
			boolean showApiResponseTime = false;
			boolean temperatureRecordingMode = false;
			String temperatureRecordingUnits = TEMPERATURE_RECORDING_UNITS_TYPE_FAHRENHEIT;
			String temperatureRecordingPassFailMode = TEMPERATURE_RECORDING_PASS_FAIL_MODE_AUTOMATIC;
			float temperatureRecordingPassFailThreshold = TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD_VALUE;

			// Get a record cursor from the database
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[]{SETTING_NAME_ROOM_ID}, null, null, null);

			// Each setting is fetched with its own name query; if several rows share a name, only
			// the first one returned is used.
			if (cursor != null && cursor.moveToFirst())
			{
				// Value is text, so it is parsed; a non-numeric value throws
				// NumberFormatException, which is caught below and leaves the method returning
				// null.
				roomId = Integer.valueOf(cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX));
			}

			// Each cursor is closed before the variable is reused for the next query; only the
			// last one is left for the finally block.
			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[]{SETTING_NAME_ROOM}, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				roomName = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX);
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_SCAN_MODE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				// The Value column's TEXT affinity keeps the number as text; getInt converts it,
				// e.g. "2" gives 2, and the cast keeps only the low byte.
				scanMode = (byte)cursor.getInt(SETTINGS_TABLE_VALUE_FIELD_INDEX);
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_SCAN_TYPE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				scanType = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX);
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_BEEPER_TYPE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				beeperType = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX);
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_BEEPER_VOLUME }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				beeperVolume = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX);
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_POLL_FREQUENCY_INCREASE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				// A boolean setting is true only for the text "1"; "0" or any other text gives
				// false, and a NULL value throws, making the method return null.
				pollStatusFrequencyIncrease = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX).equalsIgnoreCase("1");
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_DEMO_MODE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				demoMode = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX).equalsIgnoreCase("1");
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_SHOW_API_RESPONSE_TIME }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				showApiResponseTime = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX).equalsIgnoreCase("1");
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_MODE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				temperatureRecordingMode = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX).equalsIgnoreCase("1");
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_UNITS }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				// Read as stored; text other than the two unit constants is passed through
				// unchanged.
				temperatureRecordingUnits = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX);
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_MODE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				temperatureRecordingPassFailMode = cursor.getString(SETTINGS_TABLE_VALUE_FIELD_INDEX);
			}

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				// getFloat parses the stored text, e.g. "100.4" gives 100.4f.
				temperatureRecordingPassFailThreshold = cursor.getFloat(SETTINGS_TABLE_VALUE_FIELD_INDEX);
			}

			// A RocSettings is built only if at least one of these tests holds. With no setting
			// rows at all, scanMode keeps its default of -1, so scanMode < 0 holds and an object
			// filled with defaults is returned; a stored scan mode of 0 or more with every other
			// listed value at its default yields null.
			if (roomId != 0 || !roomName.isEmpty() || scanMode < 0 || !scanType.isEmpty() || !beeperType.isEmpty() || !beeperVolume.isEmpty())
			{
				result = new RocSettings(roomId,
						roomName,
						scanMode,
						scanType,
						beeperType,
						beeperVolume,
						pollStatusFrequencyIncrease,
						demoMode,
						showApiResponseTime,
						temperatureRecordingMode,
						temperatureRecordingUnits,
						temperatureRecordingPassFailMode,
						temperatureRecordingPassFailThreshold);
			}
		}
		catch (Exception e)
		{
			LoggerFactory.obtainLogger(TAG).e(String.format("Error in GetSettings, error:%s", e));
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			db.close();
		}

		return result;
	}

	/**
	 * Update settings for the app
	 */
	public synchronized void UpdateSettings(RocSettings settings)
	{
		// settings.toString() runs before the try, so a null settings argument throws to the
		// caller instead of being logged.
		LoggerFactory.obtainLogger(TAG).d(String.format("UpdateSettings, settings:%s", settings.toString()));

		ContentValues values;
		SQLiteDatabase db = getWritableDatabase();

		Cursor cursor = null;

		try
		{
			// All thirteen writes share this transaction: an exception in any of them rolls back
			// every change made by this call.
			db.beginTransaction();

			// Update or insert each value
			values = new ContentValues();

			// Each setting follows the same pattern: fill values, query for a row with that name,
			// update every row with that name if one exists, otherwise insert a new row.
			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_ROOM_ID);
			values.put(SETTINGS_TABLE_VALUE_FIELD, String.valueOf(settings.getRoomId()));

			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[]{SETTING_NAME_ROOM_ID}, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_ROOM_ID });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_ROOM);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getRoomName());

			// The previous query's cursor is closed before the variable is reassigned, since only
			// the last cursor reaches the finally block.
			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_ROOM }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_ROOM });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_SCAN_MODE);
			// Written through the Byte overload of put; the column's TEXT affinity saves it as
			// text, which GetSettings reads back with getInt.
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getScanMode());

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_SCAN_MODE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_SCAN_MODE });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_SCAN_TYPE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getScanType());

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_SCAN_TYPE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_SCAN_TYPE });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_BEEPER_TYPE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getBeeperType());

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_BEEPER_TYPE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_BEEPER_TYPE });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_BEEPER_VOLUME);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getBeeperVolume());

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_BEEPER_VOLUME }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_BEEPER_VOLUME });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_POLL_FREQUENCY_INCREASE);
			// Booleans are written as "1" or "0", matching the equalsIgnoreCase("1") test in
			// GetSettings.
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getPollStatusFrequencyIncrease() ? "1" : "0");

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_POLL_FREQUENCY_INCREASE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_POLL_FREQUENCY_INCREASE });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_DEMO_MODE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getDemoMode() ? "1" : "0");

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_DEMO_MODE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_DEMO_MODE });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_SHOW_API_RESPONSE_TIME);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getShowApiResponseTime() ? "1" : "0");

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_SHOW_API_RESPONSE_TIME }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_SHOW_API_RESPONSE_TIME });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_TEMPERATURE_RECORDING_MODE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getTemperatureRecordingMode() ? "1" : "0");

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_MODE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_MODE });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_TEMPERATURE_RECORDING_UNITS);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getTemperatureRecordingUnits());

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_UNITS }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_UNITS });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_MODE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getTemperatureRecordingPassFailMode());

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_MODE }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_MODE });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD);
			// Written as String.valueOf of the float, e.g. 100.4f becomes "100.4", the form
			// GetSettings parses with getFloat.
			values.put(SETTINGS_TABLE_VALUE_FIELD, String.valueOf(settings.getTemperatureRecordingPassFailThreshold()));

			cursor.close();
			cursor = db.query(SETTINGS_TABLE_NAME, null, SETTINGS_TABLE_NAME_FIELD + "=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				db.update(SETTINGS_TABLE_NAME, values, SETTINGS_TABLE_NAME_FIELD+"=?", new String[] { SETTING_NAME_TEMPERATURE_RECORDING_PASS_FAIL_THRESHOLD });
			}
			else
			{
				db.insert(SETTINGS_TABLE_NAME, null, values);
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			LoggerFactory.obtainLogger(TAG).e(String.format("Error in UpdateSettings, error:%s", e));
		}
		finally
		{
			// The transaction is ended first, then any remaining cursor closed, then the database.
			db.endTransaction();
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			db.close();
		}
	}

	/**
	 * Inserts the nine non-temperature settings without looking for existing rows, so calling it
	 * when those rows exist adds a second row per name, and GetSettings reads only the first row
	 * each query returns. The four temperature settings come from onUpgrade, UpdateSettings or the
	 * GetSettings defaults.
	 */
	public synchronized void InsertSettings(RocSettings settings)
	{
		LoggerFactory.obtainLogger(TAG).d(String.format("InsertSettings, settings:%s", settings.toString()));

		ContentValues values;
		SQLiteDatabase db = getWritableDatabase();

		try
		{
			// As in UpdateSettings, one transaction covers every insert, so an exception rolls
			// back all of them.
			db.beginTransaction();

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_ROOM_ID);
			values.put(SETTINGS_TABLE_VALUE_FIELD, String.valueOf(settings.getRoomId()));

			db.insert(SETTINGS_TABLE_NAME, null, values);

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_ROOM);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getRoomName());

			db.insert(SETTINGS_TABLE_NAME, null, values);

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_SCAN_MODE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getScanMode());

			db.insert(SETTINGS_TABLE_NAME, null, values);

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_SCAN_TYPE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getScanType());

			db.insert(SETTINGS_TABLE_NAME, null, values);

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_BEEPER_TYPE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getBeeperType());

			db.insert(SETTINGS_TABLE_NAME, null, values);

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_BEEPER_VOLUME);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getBeeperVolume());

			db.insert(SETTINGS_TABLE_NAME, null, values);

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_POLL_FREQUENCY_INCREASE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getPollStatusFrequencyIncrease() ? "1" : "0");

			db.insert(SETTINGS_TABLE_NAME, null, values);

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_DEMO_MODE);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getDemoMode() ? "1" : "0");

			db.insert(SETTINGS_TABLE_NAME, null, values);

			values = new ContentValues();

			values.put(SETTINGS_TABLE_NAME_FIELD, SETTING_NAME_SHOW_API_RESPONSE_TIME);
			values.put(SETTINGS_TABLE_VALUE_FIELD, settings.getShowApiResponseTime() ? "1" : "0");

			db.insert(SETTINGS_TABLE_NAME, null, values);

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			LoggerFactory.obtainLogger(TAG).e(String.format("Error in UpdateSettings, error:%s", e));
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}
}
