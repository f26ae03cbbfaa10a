/*
 * Turns scans and created codes into rows of the history table and reads them back as HistoryItem
 * objects. addHistoryItem and addCreateHistory each fill a ContentValues with the common columns,
 * write the code image to a PNG through saveBitmap, add type-specific fields through
 * putParsedResult or the contact values, and pass it to insert. Every operation opens its own
 * database through a new HistoryDatabaseHelper and closes it before returning, so no connection is
 * held between calls. buildHistoryItems lists rows newest first, and trimHistory uses the same
 * order to remove rows beyond MAX_ITEMS together with their image files. SQL errors are logged and
 * not rethrown.
 */
package com.google.zxing.client.android.history;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.google.zxing.client.android.history.HistoryDatabaseHelper.*;

/**
 * Reads and writes the "history" table. Scans and created codes both land there; each row keeps
 * the code's image as a file Uri string and the fields of its parsed result, arrays joined by "|".
 */
public final class HistoryManager {

    /**
     * Log tag for the warnings written when a database or file operation fails.
     */
    public static final String TAG = HistoryManager.class.getSimpleName();

    public static final String[] ID_COL_PROJECTION = {ID_COL};
    /**
     * trimHistory reads column 0 as the id and column 1 as the image Uri, so the order here
     * matters.
     */
    private static final String[] ID_BITMAP_COL_PROJECTION = {ID_COL, BARCODE_BITMAP_COL};
    /**
     * trimHistory keeps this many of the newest rows.
     */
    private static final int MAX_ITEMS = 2000;

    /**
     * Used both to open the database and to find the files directory for images.
     */
    public final Activity context;

    public HistoryManager(Activity activity) {
        this.context = activity;
    }

    /**
     * Stores one scan with its image and the fields of its parsed result.
     */
    public void addHistoryItem(Result result, ResultHandler handler, Bitmap barcode) {
        ContentValues values = new ContentValues();
        values.put(TEXT_COL, result.getText());
        values.put(FORMAT_COL, result.getBarcodeFormat().toString());
        values.put(DISPLAY_COL, handler.getDisplayContents().toString());
        values.put(TYPE_COL, handler.parsedResult.getType().toString());
        // The same timestamp also prefixes the image file name.
        values.put(TIMESTAMP_COL, result.getTimestamp());
        // A null image leaves this column null.
        values.put(BARCODE_BITMAP_COL, saveBitmap(barcode, result.getTimestamp()));
        // Adds the columns of the result's own type; for other types only the common columns above
        // are set.
        putParsedResult(values, handler.parsedResult);
        insert(values);
    }

    /**
     * Stores one created code under the creator's type. Plain codes pass their payload as data; a
     * contact passes its name, its numbers joined by "|" and its email instead.
     */
    public void addCreateHistory(String type, long timestamp, String name, String phones, String email,
                                 Bitmap qrcode, String data) {
        String display = data;
        // Without data the code is a contact: the display joins name, numbers and email, one per
        // line, skipping null or empty parts. For name "Ann", phones "1|2" and no email it becomes
        // "Ann\n1\n2".
        if (data == null) {
            StringBuilder contact = new StringBuilder();
            // The "|" between numbers becomes a newline so each number gets its own line.
            for (String part : new String[]{name, phones != null ? phones.replace("|", "\n") : null, email}) {
                if (!TextUtils.isEmpty(part)) {
                    // A newline goes only between parts, never before the first.
                    if (contact.length() > 0) {
                        contact.append('\n');
                    }
                    contact.append(part);
                }
            }
            display = contact.toString();
        }
        ContentValues values = new ContentValues();
        values.put(TEXT_COL, display);
        // Created codes are always stored as QR_CODE, the format buildHistoryItems feeds back into
        // BarcodeFormat.valueOf.
        values.put(FORMAT_COL, BarcodeFormat.QR_CODE.toString());
        values.put(DISPLAY_COL, display);
        values.put(TYPE_COL, type);
        values.put(TIMESTAMP_COL, timestamp);
        values.put(BARCODE_BITMAP_COL, saveBitmap(qrcode, timestamp));
        if (data != null) {
            // Parsing the data as scanned QR text fills the same type columns a scan of it would.
            putParsedResult(values, ResultParser.parseResult(
                    new Result(data, null, null, BarcodeFormat.QR_CODE, timestamp)));
        } else {
            // The contact's values go in raw; phones stay joined by "|" like the other
            // multi-valued columns.
            values.put(ADDRESS_BOOK_NAMES_COL, name);
            values.put(PHONE_NUMBER_COL, phones);
            values.put(EMAILS_COL, email);
        }
        insert(values);
    }

    /**
     * Every row, newest first. Each item gets a Result rebuilt from its stored text and format.
     */
    public List<HistoryItem> buildHistoryItems() {
        List<HistoryItem> items = new ArrayList<>();
        // Try-with-resources closes the cursor and then the database, even when reading fails.
        try (SQLiteDatabase db = new HistoryDatabaseHelper(context).getReadableDatabase();
             Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, TIMESTAMP_COL + " DESC")) {
            while (cursor.moveToNext()) {
                String text = getString(cursor, TEXT_COL);
                String format = getString(cursor, FORMAT_COL);
                long timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP_COL));
                // The stored format must be a BarcodeFormat constant name; valueOf throws for
                // anything else, and that exception is outside the SQLException handler below.
                Result result = new Result(text, null, null, BarcodeFormat.valueOf(format), timestamp);
                int allDayIndex = cursor.getColumnIndex(CALENDAR_IS_START_ALL_DAY_COL);
                // 1 or 0 for calendar rows; -1 stands for a null column, that is a row with no
                // calendar data.
                int allDay = cursor.isNull(allDayIndex) ? -1 : cursor.getInt(allDayIndex);
                // Arguments must stay in the order of HistoryItem's constructor; the id is read as
                // a string.
                items.add(new HistoryItem(getString(cursor, ID_COL), result, format,
                        getString(cursor, DISPLAY_COL), getString(cursor, TYPE_COL), timestamp, false,
                        getString(cursor, PHONE_NUMBER_COL), getString(cursor, SMS_BODY_COL),
                        getString(cursor, EMAILS_COL), getString(cursor, TEL_URI_COL),
                        getString(cursor, BARCODE_BITMAP_COL), getString(cursor, GEO_URI_COL),
                        cursor.getDouble(cursor.getColumnIndex(LATITUDE_COL)),
                        cursor.getDouble(cursor.getColumnIndex(LONGITUDE_COL)),
                        getString(cursor, EMAIL_TOS_COL), getString(cursor, EMAIL_CCS_COL),
                        getString(cursor, EMAIL_BCCS_COL), getString(cursor, EMAIL_SUBJECT_COL),
                        getString(cursor, EMAIL_BODY_COL), getString(cursor, CALENDAR_DESCRIPTION_COL),
                        getString(cursor, CALENDAR_SUMMARY_COL),
                        cursor.getLong(cursor.getColumnIndex(CALENDAR_START_TIMESTAMP_COL)), allDay,
                        cursor.getLong(cursor.getColumnIndex(CALENDAR_END_TIMESTAMP_COL)),
                        getString(cursor, CALENDAR_LOCATION_COL), getString(cursor, CALENDAR_ATTENDEES_COL),
                        getString(cursor, ADDRESS_BOOK_NAMES_COL), getString(cursor, ADDRESS_BOOK_NICK_NAMES_COL),
                        getString(cursor, ADDRESS_BOOK_PRONUNCIATION_COL),
                        getString(cursor, ADDRESS_BOOK_PHONE_TYPES_COL),
                        getString(cursor, ADDRESS_BOOK_EMAIL_TYPES_COL), getString(cursor, ADDRESS_BOOK_NOTE_COL),
                        getString(cursor, ADDRESS_BOOK_INSTANT_MESSENGER_COL),
                        getString(cursor, ADDRESS_BOOK_ADDRESS_COL), getString(cursor, ADDRESS_BOOK_ADDRESS_TYPE_COL),
                        getString(cursor, ADDRESS_BOOK_ORG_COL), getString(cursor, ADDRESS_BOOK_TITLE_COL),
                        getString(cursor, ADDRESS_BOOK_URLS_COL), getString(cursor, ADDRESS_BOOK_BIRTHDAY_COL),
                        getString(cursor, ADDRESS_BOOK_GEO_COL)));
            }
        } catch (SQLException e) {
            // On a database error the items read so far are returned.
            Log.w(TAG, e);
        }
        return items;
    }

    /**
     * Keeps the newest MAX_ITEMS rows and deletes the older ones with their images.
     */
    public void trimHistory() {
        try (SQLiteDatabase db = new HistoryDatabaseHelper(context).getWritableDatabase()) {
            List<String> ids = new ArrayList<>();
            List<String> bitmapUris = new ArrayList<>();
            // Newest first, so the rows past position MAX_ITEMS - 1 are the oldest.
            try (Cursor cursor = db.query(TABLE_NAME, ID_BITMAP_COL_PROJECTION, null, null, null, null,
                    TIMESTAMP_COL + " DESC")) {
                // Position 1999 is the 2000th row; with fewer rows this is false and nothing is
                // deleted. With 2003 rows, moveToNext then visits rows 2001 to 2003 and those
                // three are collected.
                if (cursor.moveToPosition(MAX_ITEMS - 1)) {
                    while (cursor.moveToNext()) {
                        // Ids and Uris are collected at the same index and deleted only after the
                        // cursor is closed.
                        ids.add(cursor.getString(0));
                        bitmapUris.add(cursor.getString(1));
                    }
                }
            }
            for (int i = 0; i < ids.size(); i++) {
                db.delete(TABLE_NAME, ID_COL + "=?", new String[]{ids.get(i)});
                // The Uri string written by saveBitmap is turned back into a file path; rows
                // without an image are skipped.
                String path = bitmapUris.get(i) != null ? Uri.parse(bitmapUris.get(i)).getPath() : null;
                if (path != null) {
                    new File(path).delete();
                }
            }
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Each insert opens and closes its own database; SQLiteDatabase.insert reports a failed row
     * with -1 instead of throwing, so the handler mainly sees errors from opening the database.
     */
    private void insert(ContentValues values) {
        try (SQLiteDatabase db = new HistoryDatabaseHelper(context).getWritableDatabase()) {
            db.insert(TABLE_NAME, null, values);
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * The branches test types in order and the first match wins; results of any other type add no
     * columns.
     */
    private static void putParsedResult(ContentValues values, ParsedResult parsedResult) {
        if (parsedResult instanceof SMSParsedResult) {
            SMSParsedResult sms = (SMSParsedResult) parsedResult;
            // Numbers are joined by "|"; a null or empty array leaves the column null.
            values.put(PHONE_NUMBER_COL, join(sms.getNumbers()));
            values.put(SMS_BODY_COL, sms.getBody());
        } else if (parsedResult instanceof AddressBookParsedResult) {
            AddressBookParsedResult addressBook = (AddressBookParsedResult) parsedResult;
            values.put(PHONE_NUMBER_COL, join(addressBook.getPhoneNumbers()));
            values.put(EMAILS_COL, join(addressBook.getEmails()));
            values.put(ADDRESS_BOOK_NAMES_COL, join(addressBook.getNames()));
            values.put(ADDRESS_BOOK_NICK_NAMES_COL, join(addressBook.getNicknames()));
            values.put(ADDRESS_BOOK_PRONUNCIATION_COL, addressBook.getPronunciation());
            values.put(ADDRESS_BOOK_PHONE_TYPES_COL, join(addressBook.getPhoneTypes()));
            values.put(ADDRESS_BOOK_EMAIL_TYPES_COL, join(addressBook.getEmailTypes()));
            values.put(ADDRESS_BOOK_NOTE_COL, addressBook.getNote());
            values.put(ADDRESS_BOOK_INSTANT_MESSENGER_COL, addressBook.getInstantMessenger());
            // Only the first address and address type are stored.
            values.put(ADDRESS_BOOK_ADDRESS_COL, first(addressBook.getAddresses()));
            values.put(ADDRESS_BOOK_ADDRESS_TYPE_COL, first(addressBook.getAddressTypes()));
            values.put(ADDRESS_BOOK_ORG_COL, addressBook.getOrg());
            values.put(ADDRESS_BOOK_TITLE_COL, addressBook.getTitle());
            values.put(ADDRESS_BOOK_URLS_COL, join(addressBook.getURLs()));
            values.put(ADDRESS_BOOK_BIRTHDAY_COL, addressBook.getBirthday());
            values.put(ADDRESS_BOOK_GEO_COL, join(addressBook.getGeo()));
        } else if (parsedResult instanceof TelParsedResult) {
            values.put(TEL_URI_COL, ((TelParsedResult) parsedResult).getTelURI());
        } else if (parsedResult instanceof GeoParsedResult) {
            GeoParsedResult geo = (GeoParsedResult) parsedResult;
            values.put(GEO_URI_COL, geo.getGeoURI());
            values.put(LATITUDE_COL, geo.getLatitude());
            values.put(LONGITUDE_COL, geo.getLongitude());
        } else if (parsedResult instanceof EmailAddressParsedResult) {
            EmailAddressParsedResult email = (EmailAddressParsedResult) parsedResult;
            values.put(EMAIL_TOS_COL, join(email.getTos()));
            values.put(EMAIL_CCS_COL, join(email.getCCs()));
            values.put(EMAIL_BCCS_COL, join(email.getBCCs()));
            values.put(EMAIL_SUBJECT_COL, email.getSubject());
            values.put(EMAIL_BODY_COL, email.getBody());
        } else if (parsedResult instanceof CalendarParsedResult) {
            CalendarParsedResult calendar = (CalendarParsedResult) parsedResult;
            values.put(CALENDAR_DESCRIPTION_COL, calendar.getDescription());
            values.put(CALENDAR_SUMMARY_COL, calendar.getSummary());
            values.put(CALENDAR_START_TIMESTAMP_COL, calendar.getStartTimestamp());
            // Stored as 1 or 0, which buildHistoryItems reads back as the all-day value.
            values.put(CALENDAR_IS_START_ALL_DAY_COL, calendar.isStartAllDay() ? 1 : 0);
            values.put(CALENDAR_END_TIMESTAMP_COL, calendar.getEndTimestamp());
            values.put(CALENDAR_LOCATION_COL, calendar.getLocation());
            values.put(CALENDAR_ATTENDEES_COL, join(calendar.getAttendees()));
        }
    }

    /**
     * Writes the image under the app's files and returns its file Uri string, or null when it
     * could not be written.
     */
    private String saveBitmap(Bitmap bitmap, long timestamp) {
        // Without an image the row is stored with a null bitmap column.
        if (bitmap == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "history");
        // Images go into a "history" folder under the app's files directory; if it cannot be
        // created, no image is saved.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The nanoTime suffix keeps two images with the same timestamp from sharing a file, as in
        // "5_42.png" and "5_97.png".
        File file = new File(dir, timestamp + "_" + System.nanoTime() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        }
        // A file Uri string, which trimHistory turns back into a path to delete the image.
        return Uri.fromFile(file).toString();
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    /**
     * For {"a", "b"} this gives "a|b"; a null or empty array gives null, not an empty string.
     */
    private static String join(String[] values) {
        return values != null && values.length > 0 ? TextUtils.join("|", values) : null;
    }

    /**
     * The first element, or null for a null or empty array.
     */
    private static String first(String[] values) {
        return values != null && values.length > 0 ? values[0] : null;
    }
}
