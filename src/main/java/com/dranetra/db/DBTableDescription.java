/*
 * Names each table and lists its columns: it inherits every column constant from
 * DBFieldsDescription and defines one name string per table. Each of the nine tables has a
 * matching array that gives its columns in order. These are only names, and nothing here creates
 * or changes a table.
 */
package com.dranetra.db;

public interface DBTableDescription extends DBFieldsDescription {
//	------------------------LEAD_TABLE -----------------------------
	public final String LEAD_TABLE = "LEAD";

//	------------------------ATTENDEE_TABLE -----------------------------
	public final String ATTENDEE_TABLE = "ATTENDEE";
	
//	-----------------------ATTENDEE_META -----------------------------
	public final String META_TABLE = "ATTENDEE_META";

//	-----------------------LEAD_HAS_TAG -----------------------------
	public final String LEAD_HAS_TAG_TABLE = "LEAD_HAS_TAG";

//	-----------------------PICTURE_TABLE -----------------------------
	public final String PICTURE_TABLE = "PICTURE";

//	-----------------------TAG_TABLE -----------------------------
	public final String TAG_TABLE = "TAG";

//	-----------------------TAG_VALUE_TABLE -----------------------------
	public final String TAG_VALUE_TABLE = "TAG_VALUE";

//	-----------------------SETTINGS_TABLE -----------------------------
	public final String SETTINGS_TABLE = "SHOW_SETTINGS";

//	-----------------------REGISTRATION_INFO_TABLE -----------------------------
	public final String REGISTRATION_TABLE = "REGISTRATION_INFO";

	/**
	 * The trailing numbers give each name's index in the array. Inserting or reordering an entry
	 * changes the index of every later column, and those comments must move with it.
	 */
	public final	String[] META_TABLE_FIELDS = new String[]{
		COLUMN_NAME_FIELD,										//0
		IS_BASE_FIELD,											//1
		IS_EXTENDED_FIELD,										//2
		ORDER_BASE,												//3
		ORDER_EXTENDED,											//4
		IS_EDITABLE,											//5
		BADGE_FIELD												//6
	};

	/**
	 * Only the scan code column is listed for the attendee table.
	 */
	public final	String[] ATTENDEE_TABLE_FIELDS = new String[] {
		SCAN_CODE_FIELD,								//0
	};

	/**
	 * The lead columns are the underscore-prefixed names, with _id at index 0.
	 */
	public final String[] LEAD_TABLE_FIELDS = new String[]{
		_ID_FIELD,												//0
		SCAN_CODE_FIELD,										//1
		SCAN_TIMESTAMP_FIELD,									//2
		NOTE_FIELD,												//3
		TOTE_BAG_FIELD,											//4
		SYNC_DATE,												//5
	};
	public final String[] LEAD_HAS_TAG_TABLE_FIELDS = new String[]{
	    LEAD_SCAN_CODE_FIELD,                     //0
	    TAG_ID_FIELD,                               //1
	    TAG_VALUE_ID_FIELD,                         //2
	    VALUE_FIELD,                                //3
	};

	/**
	 * Uses the picture-specific aliases, whose values equal lead_scan_code, server_id and pic.
	 */
	public final String[] PICTURE_TABLE_FIELDS = new String[]{
		PICTURE_LEAD_CODE, 										//0
		PICTURE_SERVER_ID, 										//1
		PICTURE_PIC, 											//2
	};

	public final String[] TAG_TABLE_FIELDS = new String[]{
		ID_FIELD,												//0
		SERVER_ID_FIELD,										//1
		TYPE_FIELD,												//2
		NAME_FIELD,												//3
		REPORT_TYPE_FIELD,										//4
	};
	/**
	 * The last entry, tag_id, is the same column name that LEAD_HAS_TAG_TABLE_FIELDS holds at
	 * index 1.
	 */
	public final String[] TAG_VALUE_TABLE_FIELDS = new String[]{
		ID_FIELD, 												//0
		SERVER_ID_FIELD, 										//1
		TYPE_FIELD, 											//2
		VALUE_FIELD,									        //3
		TAG_ID_FIELD											//4
	};
	/**
	 * The settings and registration tables use the same two column names, name and value, each at
	 * the same index.
	 */
	public final String[] SETTINGS_TABLE_FIELDS = new String[]{
		SETTINGS_NAME_FIELD,									//0
		SETTINGS_VALUE_FIELD									//1
	};

	public final String[] REGISTRATION_TABLE_FIELDS = new String[]{
		REGISTRATION_NAME_FIELD,								//0
		REGISTRATION_VALUE_FIELD								//1
	};
}
