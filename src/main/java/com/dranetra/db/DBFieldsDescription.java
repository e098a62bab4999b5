/*
 * Holds the column-name strings used by the database tables. As interface constants they are
 * implicitly public, static and final, and DBTableDescription extends this interface so its column
 * arrays can name them unqualified. Several constants hold the same text under different names;
 * for example, PICTURE_LEAD_CODE and LEAD_SCAN_CODE_FIELD are both "lead_scan_code".
 */
package com.dranetra.db;

/**
 * Intreface that describe fields of all dbTables for last version.
 * */
public interface DBFieldsDescription {
	public final String SERVER_ID_FIELD = "server_id";
	public final String COLUMN_NAME_FIELD = "column_name";
	public final String ID_FIELD = "id";
	public final String IS_BASE_FIELD = "is_base";
	public final String IS_EXTENDED_FIELD = "is_extended";
	public final String ORDER_BASE = "order_base";
	public final String ORDER_EXTENDED = "order_extended";
	public final String IS_EDITABLE="is_editable";
	public final String BADGE_FIELD = "badge_field";
	public final String TAG_ID_FIELD = "tag_id";
	public final String TAG_VALUE_ID_FIELD = "tag_value_id";
	public final String VALUE_FIELD = "value";

	/**
	 * The lead and attendee columns here start with an underscore, unlike the tag, meta and
	 * picture columns above.
	 */
	public final String SCAN_CODE_FIELD = "_scan_code";
	public final String SCAN_TIMESTAMP_FIELD = "_scan_timestamp";
	public final String NOTE_FIELD = "_note";
	public final String TOTE_BAG_FIELD = "_tote_bag";
	public final String SYNC_DATE = "_sync_date";
	public final String LAST_MODIFIED = "_last_modified";
	public final String LEAD_SCAN_CODE_FIELD = "lead_scan_code";
	public final String PIC_FIELD = "pic";
	public final String TYPE_FIELD = "type";
	public final String NAME_FIELD = "name";
	public final String _ID_FIELD = "_id";

	public final String REPORT_TYPE_FIELD="report_type";
	public final String IS_HIDDEN_FIELD="is_hidden";

//	---------------------------PICTURE_TABLE--------------------------------
	public final String PICTURE_LEAD_CODE = "lead_scan_code";
	/**
	 * These per-table names repeat the values of the general constants, so renaming a column means
	 * changing both copies.
	 */
	public final String PICTURE_SERVER_ID = "server_id";
	public final String PICTURE_PIC = "pic";
	public final String PICTURE_ID = "id";

//	---------------------------SETTINGS_TABLE---------------------------------
	public final String SETTINGS_NAME_FIELD = "name";
	public final String SETTINGS_VALUE_FIELD = "value";

//	----------------------REGISTRATION_TABLE-----------------------------------
	public final String REGISTRATION_NAME_FIELD = "name";
	public final String REGISTRATION_VALUE_FIELD = "value";

 }
