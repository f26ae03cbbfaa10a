/*
 * Creates the one "history" table that HistoryManager fills, with a wide row per code and a column
 * for each field any supported parsed result can carry, so most columns stay null in a given row.
 * The column name constants are package visible so HistoryManager builds its ContentValues and
 * queries from them. A version change drops the table and builds it afresh, so no rows survive an
 * upgrade.
 */
package com.google.zxing.client.android.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds the "history" table. Scanned and created codes share the table;
 * multi-valued fields are stored joined by "|".
 */
public final class HistoryDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on an existing database, which deletes
     * every stored row.
     */
    private static final int DB_VERSION = 1;
    /**
     * The database file name, created in the app's database directory on first open.
     */
    private static final String DB_NAME = "barcode_scanner_history.db";
    static final String TABLE_NAME = "history";

    /**
     * AUTOINCREMENT integer key; HistoryManager reads it back as a string and deletes rows by it.
     */
    static final String ID_COL = "id";
    static final String TEXT_COL = "text";
    static final String FORMAT_COL = "format";
    static final String DISPLAY_COL = "display";
    static final String TYPE_COL = "type";
    /**
     * Stored as INTEGER; both listing and trimming in HistoryManager sort on it, newest first.
     */
    static final String TIMESTAMP_COL = "timestamp";
    static final String PHONE_NUMBER_COL = "phone_number";
    static final String SMS_BODY_COL = "sms_body";
    static final String EMAILS_COL = "emails";
    static final String TEL_URI_COL = "tel_uri";
    /**
     * Holds a file Uri string pointing at a PNG, not the image bytes.
     */
    static final String BARCODE_BITMAP_COL = "barcode_bitmap";
    static final String GEO_URI_COL = "geo_uri";
    /**
     * REAL columns, written only for geo results.
     */
    static final String LATITUDE_COL = "latitude";
    static final String LONGITUDE_COL = "longitude";
    static final String EMAIL_TOS_COL = "email_tos";
    static final String EMAIL_CCS_COL = "email_ccs";
    static final String EMAIL_BCCS_COL = "email_bccs";
    static final String EMAIL_SUBJECT_COL = "email_subject";
    static final String EMAIL_BODY_COL = "email_body";
    static final String CALENDAR_DESCRIPTION_COL = "calendar_description";
    static final String CALENDAR_SUMMARY_COL = "calendar_summary";
    /**
     * Calendar start and end are INTEGER timestamps.
     */
    static final String CALENDAR_START_TIMESTAMP_COL = "calendar_start_timestamp";
    /**
     * Written as 1 or 0 for calendar results; HistoryManager reads a null here as -1.
     */
    static final String CALENDAR_IS_START_ALL_DAY_COL = "calendar_is_start_all_day";
    static final String CALENDAR_END_TIMESTAMP_COL = "calendar_end_timestamp";
    static final String CALENDAR_LOCATION_COL = "calendar_location";
    static final String CALENDAR_ATTENDEES_COL = "calendar_attendees";
    static final String ADDRESS_BOOK_NAMES_COL = "address_book_names";
    static final String ADDRESS_BOOK_NICK_NAMES_COL = "address_book_nick_names";
    static final String ADDRESS_BOOK_PRONUNCIATION_COL = "address_book_pronunciation";
    static final String ADDRESS_BOOK_PHONE_TYPES_COL = "address_book_phone_types";
    static final String ADDRESS_BOOK_EMAIL_TYPES_COL = "address_book_email_types";
    static final String ADDRESS_BOOK_NOTE_COL = "address_book_note";
    static final String ADDRESS_BOOK_INSTANT_MESSENGER_COL = "address_book_instant_messenger";
    /**
     * Only the first address and its type are kept, not the whole list.
     */
    static final String ADDRESS_BOOK_ADDRESS_COL = "address_book_address";
    static final String ADDRESS_BOOK_ADDRESS_TYPE_COL = "address_book_address_type";
    static final String ADDRESS_BOOK_ORG_COL = "address_book_org";
    static final String ADDRESS_BOOK_TITLE_COL = "address_book_title";
    static final String ADDRESS_BOOK_URLS_COL = "address_book_urls";
    static final String ADDRESS_BOOK_BIRTHDAY_COL = "address_book_birthday";
    static final String ADDRESS_BOOK_GEO_COL = "address_book_geo";

    public HistoryDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only while the database has no version yet, that is on first
     * open.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        // Apart from id no column has a constraint or default, so any field may be null.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TEXT_COL + " TEXT, "
                + FORMAT_COL + " TEXT, "
                + DISPLAY_COL + " TEXT, "
                + TYPE_COL + " TEXT, "
                + TIMESTAMP_COL + " INTEGER, "
                + PHONE_NUMBER_COL + " TEXT, "
                + SMS_BODY_COL + " TEXT, "
                + EMAILS_COL + " TEXT, "
                + TEL_URI_COL + " TEXT, "
                + BARCODE_BITMAP_COL + " TEXT, "
                + GEO_URI_COL + " TEXT, "
                + LATITUDE_COL + " REAL, "
                + LONGITUDE_COL + " REAL, "
                + EMAIL_TOS_COL + " TEXT, "
                + EMAIL_CCS_COL + " TEXT, "
                + EMAIL_BCCS_COL + " TEXT, "
                + EMAIL_SUBJECT_COL + " TEXT, "
                + EMAIL_BODY_COL + " TEXT, "
                + CALENDAR_DESCRIPTION_COL + " TEXT, "
                + CALENDAR_SUMMARY_COL + " TEXT, "
                + CALENDAR_START_TIMESTAMP_COL + " INTEGER, "
                + CALENDAR_IS_START_ALL_DAY_COL + " INTEGER, "
                + CALENDAR_END_TIMESTAMP_COL + " INTEGER, "
                + CALENDAR_LOCATION_COL + " TEXT, "
                + CALENDAR_ATTENDEES_COL + " TEXT, "
                + ADDRESS_BOOK_NAMES_COL + " TEXT, "
                + ADDRESS_BOOK_NICK_NAMES_COL + " TEXT, "
                + ADDRESS_BOOK_PRONUNCIATION_COL + " TEXT, "
                + ADDRESS_BOOK_PHONE_TYPES_COL + " TEXT, "
                + ADDRESS_BOOK_EMAIL_TYPES_COL + " TEXT, "
                + ADDRESS_BOOK_NOTE_COL + " TEXT, "
                + ADDRESS_BOOK_INSTANT_MESSENGER_COL + " TEXT, "
                + ADDRESS_BOOK_ADDRESS_COL + " TEXT, "
                + ADDRESS_BOOK_ADDRESS_TYPE_COL + " TEXT, "
                + ADDRESS_BOOK_ORG_COL + " TEXT, "
                + ADDRESS_BOOK_TITLE_COL + " TEXT, "
                + ADDRESS_BOOK_URLS_COL + " TEXT, "
                + ADDRESS_BOOK_BIRTHDAY_COL + " TEXT, "
                + ADDRESS_BOOK_GEO_COL + " TEXT);");
    }

    /**
     * Both version numbers are ignored: the table and all its rows are dropped, then onCreate
     * rebuilds it empty.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
