/*
 * Holds one history entry: a decoded Result with its format, display text, type and timestamp,
 * plus optional content fields. These cover phone and SMS, email, geo, calendar and address book
 * data. The constructor sets every value as passed, with no checks, defaults or derivation, and
 * the getters hand back the stored values unchanged, nulls included. isDelete is the only field
 * that can change after construction.
 */
package com.google.zxing.client.android.history;

import com.google.zxing.Result;

public final class HistoryItem {
    /**
     * Each address book field is one String. The class imposes no format on it, so readers must
     * expect whatever form the caller stored.
     */
    private String address_book_address;
    private String address_book_address_type;
    private String address_book_birthday;
    private String address_book_email_types;
    private String address_book_geo;
    private String address_book_instant_messenger;
    private String address_book_names;
    private String address_book_nick_names;
    private String address_book_note;
    private String address_book_org;
    private String address_book_phone_types;
    private String address_book_pronunciation;
    private String address_book_title;
    private String address_book_urls;
    /**
     * Held as a String, not a bitmap object, in whatever form the caller supplied.
     */
    private String barcodeBitmap;
    private String calendar_attendees;
    /**
     * An int rather than a boolean. No value is checked or restricted here.
     */
    private int calendar_is_start_all_day;
    private String calendar_location;
    private String calendar_description;
    private String calendar_summary;
    /**
     * The start and end are kept as raw longs, and nothing checks that the end comes after the
     * start.
     */
    private long calendar_end_timestamp;
    private long calendar_start_timestamp;
    private String display;
    private String emailBccs;
    private String emailBody;
    private String emailCcs;
    private String emailSubject;
    private String emailTos;
    private String emails;
    private String format;
    private String geoUri;
    private String id;
    /**
     * The only field with a setter. Every other field is fixed at construction.
     */
    private boolean isDelete;
    /**
     * Primitive coordinates cannot be null, so an entry without a location still carries whatever
     * numbers the caller passed.
     */
    private double latitude;
    private double longitude;
    private String phoneNumber;
    /**
     * The reference is kept as given, so changes to the Result object are visible through
     * getResult.
     */
    private Result result;
    private String smsBody;
    private String telUri;
    private long timestamp;
    private String type;

    /**
     * Takes 41 positional arguments, one per field, in an order that differs from the field
     * declarations. Many neighbouring parameters are Strings, so swapping two of them compiles
     * silently. The calendar values run start timestamp, all-day flag, then end timestamp.
     */
    public HistoryItem(String id, Result result, String format, String display, String type, long timestamp,
                       boolean isDelete, String phoneNumber, String smsBody, String emails, String telUri, String barcodeBitmap,
                       String geoUri, double latitude, double longitude, String emailTos, String emailCcs,
                       String emailBccs, String emailSubject, String emailBody, String calendar_description, String calendar_summary,
                       long calendar_start_timestamp, int calendar_is_start_all_day, long calendar_end_timestamp, String calendar_location,
                       String calendar_attendees, String address_book_names, String address_book_nick_names, String address_book_pronunciation,
                       String address_book_phone_types, String address_book_email_types, String address_book_note, String address_book_instant_messenger,
                       String address_book_address, String address_book_address_type, String address_book_org, String address_book_title,
                       String address_book_urls, String address_book_birthday, String address_book_geo) {
        this.id = id;
        this.result = result;
        this.format = format;
        this.display = display;
        this.type = type;
        this.timestamp = timestamp;
        this.isDelete = isDelete;
        this.phoneNumber = phoneNumber;
        this.smsBody = smsBody;
        this.emails = emails;
        this.telUri = telUri;
        this.barcodeBitmap = barcodeBitmap;
        this.geoUri = geoUri;
        this.latitude = latitude;
        this.longitude = longitude;
        this.emailTos = emailTos;
        this.emailCcs = emailCcs;
        this.emailBccs = emailBccs;
        this.emailSubject = emailSubject;
        this.emailBody = emailBody;
        this.calendar_description = calendar_description;
        this.calendar_summary = calendar_summary;
        this.calendar_start_timestamp = calendar_start_timestamp;
        this.calendar_is_start_all_day = calendar_is_start_all_day;
        this.calendar_end_timestamp = calendar_end_timestamp;
        this.calendar_location = calendar_location;
        this.calendar_attendees = calendar_attendees;
        this.address_book_names = address_book_names;
        this.address_book_nick_names = address_book_nick_names;
        this.address_book_pronunciation = address_book_pronunciation;
        this.address_book_phone_types = address_book_phone_types;
        this.address_book_email_types = address_book_email_types;
        this.address_book_note = address_book_note;
        this.address_book_instant_messenger = address_book_instant_messenger;
        this.address_book_address = address_book_address;
        this.address_book_address_type = address_book_address_type;
        this.address_book_org = address_book_org;
        this.address_book_title = address_book_title;
        this.address_book_urls = address_book_urls;
        this.address_book_birthday = address_book_birthday;
        this.address_book_geo = address_book_geo;
    }

    /**
     * This and the following getters return the field exactly as stored, including null.
     */
    public final String getBarcodeBitmap() {
        return this.barcodeBitmap;
    }

    public final String getCalendar_attendees() {
        return this.calendar_attendees;
    }

    public final String getCalendar_location() {
        return this.calendar_location;
    }

    public final String getCalendar_description() {
        return this.calendar_description;
    }

    public final String getCalendar_summary() {
        return this.calendar_summary;
    }

    public final String getDisplay() {
        return this.display;
    }

    public final String getEmailBccs() {
        return this.emailBccs;
    }

    public final String getEmailBody() {
        return this.emailBody;
    }

    public final String getEmailCcs() {
        return this.emailCcs;
    }

    public final String getEmailSubject() {
        return this.emailSubject;
    }

    public final String getEmailTos() {
        return this.emailTos;
    }

    public final String getEmails() {
        return this.emails;
    }

    public final String getFormat() {
        return this.format;
    }

    public final String getGeoUri() {
        return this.geoUri;
    }

    public final String getId() {
        return this.id;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * Returns the same Result instance passed to the constructor.
     */
    public final Result getResult() {
        return this.result;
    }

    public final String getSmsBody() {
        return this.smsBody;
    }

    public final String getTelUri() {
        return this.telUri;
    }

    /**
     * Whatever long the caller supplied. No unit or clock is enforced here.
     */
    public final long getTimestamp() {
        return this.timestamp;
    }

    public final String getType() {
        return this.type;
    }


    /**
     * Reports the mutable flag, which starts as the constructor argument.
     */
    public final boolean isDelete() {
        return this.isDelete;
    }

    /**
     * Changes only this object's flag. No other field is touched.
     */
    public final void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public final String getAddress_book_address() {
        return this.address_book_address;
    }

    public final String getAddress_book_address_type() {
        return this.address_book_address_type;
    }

    public final String getAddress_book_birthday() {
        return this.address_book_birthday;
    }

    public final String getAddress_book_email_types() {
        return this.address_book_email_types;
    }

    public final String getAddress_book_geo() {
        return this.address_book_geo;
    }

    public final String getAddress_book_instant_messenger() {
        return this.address_book_instant_messenger;
    }

    public final String getAddress_book_names() {
        return this.address_book_names;
    }

    public final String getAddress_book_nick_names() {
        return this.address_book_nick_names;
    }

    public final String getAddress_book_note() {
        return this.address_book_note;
    }

    public final String getAddress_book_org() {
        return this.address_book_org;
    }

    public final String getAddress_book_phone_types() {
        return this.address_book_phone_types;
    }

    public final String getAddress_book_pronunciation() {
        return this.address_book_pronunciation;
    }

    public final String getAddress_book_title() {
        return this.address_book_title;
    }

    public final String getAddress_book_urls() {
        return this.address_book_urls;
    }

    /**
     * Returns the raw int. Callers decide how its values map to all-day or not.
     */
    public final int getCalendar_is_start_all_day() {
        return this.calendar_is_start_all_day;
    }

    /**
     * Returned unchanged. It may be earlier than the start value, since nothing compares the two.
     */
    public final long getCalendar_end_timestamp() {
        return this.calendar_end_timestamp;
    }

    public final long getCalendar_start_timestamp() {
        return this.calendar_start_timestamp;
    }
}
