/*
 * Drives QRCodeEncoder the way an ENCODE intent would, then decodes the bitmap it returns to check
 * the payload that each ENCODE_TYPE produces. Text and phone input lose their surrounding spaces.
 * Phone, email and SMS input gain their URI prefixes. A contact bundle becomes a MECARD, or a
 * vCard when the flag is set. Blank, missing, empty or unknown input yields null instead of a
 * bitmap.
 */
package com.google.zxing.client.android.encode;

import static com.google.zxing.client.android.CreatorHistoryJobsTest.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract.Intents.Insert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRCodeEncoderTest {

  /**
   * Contact data travels as a Bundle and every other type as a plain string, so exactly one of the
   * two goes under ENCODE_DATA. 300 is the requested size, and vCard picks the contact format.
   */
  private static Bitmap encode(String type, String text, Bundle bundle, boolean vCard) throws Exception {
    Intent intent = new Intent("com.google.zxing.client.android.ENCODE").putExtra("ENCODE_TYPE", type);
    if (bundle != null) intent.putExtra("ENCODE_DATA", bundle); else intent.putExtra("ENCODE_DATA", text);
    return new QRCodeEncoder(RuntimeEnvironment.getApplication(), intent, 300, vCard).encodeAsBitmap();
  }

  @Test
  public void eachEncodeTypeGivesItsPayloadOrNothing() throws Exception {
    // Size and payload are joined into one string so a single assertion shows both. The spaces are
    // stripped, but the non-ASCII letters survive the round trip.
    Bitmap text = encode("TEXT_TYPE", "  Grüße, 世界 ", null, false);
    assertEquals("300x300 Grüße, 世界", text.getWidth() + "x" + text.getHeight() + " " + decode(text));
    assertEquals("tel:+1 555", decode(encode("PHONE_TYPE", " +1 555 ", null, false)));
    assertEquals("mailto:a@b.c", decode(encode("EMAIL_TYPE", "a@b.c", null, false)));
    assertEquals("smsto:555", decode(encode("SMS_TYPE", "555", null, false)));
    Bundle contact = new Bundle();
    contact.putString(Insert.NAME, "Lee; Ann");
    contact.putString(Insert.PHONE, "555-01");
    contact.putString(Insert.SECONDARY_PHONE, "555-02");
    contact.putString(Insert.TERTIARY_PHONE, "555-03");
    contact.putString(Insert.EMAIL, "a@b.c");
    // In a MECARD the semicolon inside the name is escaped with a backslash, each of the three
    // phones becomes its own TEL field, and the record ends with a double semicolon. The vCard
    // below keeps the name's semicolon as is.
    assertEquals("MECARD:N:Lee\\; Ann;TEL:555-01;TEL:555-02;TEL:555-03;EMAIL:a@b.c;;", decode(encode("CONTACT_TYPE", null, contact, false)));
    assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Lee; Ann\nTEL:555-01\nTEL:555-02\nTEL:555-03\nEMAIL:a@b.c\nEND:VCARD",
        decode(encode("CONTACT_TYPE", null, contact, true)));
    // Whitespace-only text, a null string, an empty bundle and an unrecognised type each make
    // encodeAsBitmap return null.
    assertNull(encode("TEXT_TYPE", "   ", null, false));
    assertNull(encode("PHONE_TYPE", null, null, false));
    assertNull(encode("CONTACT_TYPE", null, new Bundle(), false));
    assertNull(encode("OTHER_TYPE", "x", null, false));
  }
}
