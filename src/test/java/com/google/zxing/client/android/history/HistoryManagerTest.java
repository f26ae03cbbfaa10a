/*
 * Stores six scanned results of different kinds and one created contact through HistoryManager,
 * then reads them back with buildHistoryItems and checks the parsed fields of each row type. Rows
 * come back newest timestamp first, so the contact at 2000 leads and the results at 1005 down to
 * 1000 follow. The saved barcode image is read back through the content resolver. A raw delete by
 * id shows that the remaining rows keep their order.
 */
package com.google.zxing.client.android.history;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

  @Test
  public void storesEachResultTypeReadsItBackNewestFirstAndDeletesById() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    HistoryManager manager = new HistoryManager(activity);
    // There is one text for each parser: an SMS with two numbers and an encoded body, a MECARD,
    // tel, geo, mailto with cc and subject, and an iCalendar event with two attendees.
    String[] texts = {"sms:+1555,+1556?body=hi%20there",
        "MECARD:N:Ann Lee;SOUND:ann;TEL:01;TEL:02;EMAIL:a@b.c;NOTE:vip;ADR:1 Main St;ORG:Acme;URL:http://a.x;URL:http://b.x;BDAY:19800102;;",
        "tel:+1555", "geo:48.85,2.29", "mailto:a@b.c?cc=c@d.e&subject=Hi&body=Text",
        "BEGIN:VEVENT\nSUMMARY:Demo\nDTSTART:20300517T090500Z\nDTEND:20300517T103000Z\nLOCATION:Hall\n"
            + "ATTENDEE:mailto:a@b.c\nATTENDEE:mailto:c@d.e\nDESCRIPTION:Talk\nEND:VEVENT"};
    Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
    for (int i = 0; i < texts.length; i++) {
      // Timestamps of 1000 + i make each result distinct, so the SMS at 1000 is the oldest scanned
      // row and the event at 1005 the newest.
      Result result = new Result(texts[i], null, null, BarcodeFormat.QR_CODE, 1000L + i);
      manager.addHistoryItem(result, ResultHandlerFactory.makeResultHandler(activity, result), image);
    }
    // The phone numbers go in joined by '|'. The display text is expected to put each number on
    // its own line, while getPhoneNumber returns the joined form.
    manager.addCreateHistory("CONTACT_TYPE", 2000L, "Bob", "555-0200|555-0201", "bob@b.c", image, null);

    List<HistoryItem> items = manager.buildHistoryItems();
    List<String> rows = new ArrayList<>();
    for (HistoryItem item : items) rows.add(item.getType() + " " + item.getTimestamp());
    assertEquals("[CONTACT_TYPE 2000, CALENDAR 1005, EMAIL_ADDRESS 1004, GEO 1003, TEL 1002, ADDRESSBOOK 1001, SMS 1000]", rows.toString());
    HistoryItem contact = items.get(0), event = items.get(1), email = items.get(2), geo = items.get(3), card = items.get(5), sms = items.get(6);
    assertEquals("Bob\n555-0200\n555-0201\nbob@b.c Bob 555-0200|555-0201 bob@b.c", contact.getDisplay() + " "
        + contact.getAddress_book_names() + " " + contact.getPhoneNumber() + " " + contact.getEmails());
    // DTSTART and DTEND are UTC times read as epoch milliseconds. Because DTSTART carries a time
    // of day, the all-day flag is 0, and the mailto prefixes of the attendees are stripped before
    // they are joined by '|'.
    assertEquals("Demo Talk Hall a@b.c|c@d.e 1905239100000 0 1905244200000", event.getCalendar_summary() + " " + event.getCalendar_description()
        + " " + event.getCalendar_location() + " " + event.getCalendar_attendees() + " " + event.getCalendar_start_timestamp()
        + " " + event.getCalendar_is_start_all_day() + " " + event.getCalendar_end_timestamp());
    // The URI has no bcc, so that field reads null.
    assertEquals("a@b.c c@d.e null Hi Text", email.getEmailTos() + " " + email.getEmailCcs() + " "
        + email.getEmailBccs() + " " + email.getEmailSubject() + " " + email.getEmailBody());
    assertEquals("geo:48.85,2.29 48.85 2.29 tel:+1555", geo.getGeoUri() + " " + geo.getLatitude() + " " + geo.getLongitude()
        + " " + items.get(4).getTelUri());
    assertEquals("Ann Lee|ann|01|02|a@b.c|vip|1 Main St|Acme|http://a.x|http://b.x|19800102", card.getAddress_book_names() + "|"
        + card.getAddress_book_pronunciation() + "|" + card.getPhoneNumber() + "|" + card.getEmails() + "|" + card.getAddress_book_note()
        + "|" + card.getAddress_book_address() + "|" + card.getAddress_book_org() + "|" + card.getAddress_book_urls() + "|"
        + card.getAddress_book_birthday());
    // An SMS row carries no calendar data, so its summary is null and its all-day flag is -1. The
    // body is percent-decoded, and the raw scanned text stays on the Result.
    assertEquals("+1555|+1556 hi there null -1 " + texts[0], sms.getPhoneNumber() + " " + sms.getSmsBody() + " "
        + sms.getCalendar_summary() + " " + sms.getCalendar_is_start_all_day() + " " + sms.getResult().getText());
    // getBarcodeBitmap holds a URI string, and decoding the stream it opens shows that the 30 by
    // 20 image was actually written.
    Bitmap stored = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(Uri.parse(sms.getBarcodeBitmap())));
    assertEquals("30x20", stored.getWidth() + "x" + stored.getHeight());

    // Deleting by id, as the history page does, removes that row only.
    new HistoryDatabaseHelper(manager.context).getWritableDatabase().delete("history", "id=?", new String[] {geo.getId()});
    rows.clear();
    for (HistoryItem item : manager.buildHistoryItems()) rows.add(item.getType());
    // Only the geo row is gone, and the others keep their newest-first order.
    assertEquals("[CONTACT_TYPE, CALENDAR, EMAIL_ADDRESS, TEL, ADDRESSBOOK, SMS]", rows.toString());
  }
}
