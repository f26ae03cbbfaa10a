/*
 * Fixes the QR contents once, in the constructor, and only for ACTION_ENCODE intents; any other
 * intent leaves contents null, so encodeAsBitmap returns null. ENCODE_TYPE picks the form: text as
 * given, a mailto:, tel: or smsto: prefix, or a contact written as MECARD or as vCard 3.0
 * according to useVCard. Values are trimmed first, and blank ones count as absent. encodeAsBitmap
 * can then render the same contents repeatedly as black and white pixels.
 */
package com.google.zxing.client.android.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

/**
 * Turns an ENCODE intent (ENCODE_TYPE with ENCODE_DATA, a String or, for a contact, a Bundle of
 * ContactsContract.Intents.Insert keys) into QR code contents and draws them as a square bitmap.
 */
public final class QRCodeEncoder {

    /**
     * The constructor parses an intent only when its action equals this.
     */
    public static final String ACTION_ENCODE = "com.google.zxing.client.android.ENCODE";
    /**
     * Accepted values of the ENCODE_TYPE extra; any other value leaves contents null.
     */
    public static final String TEXT_TYPE = "TEXT_TYPE";
    public static final String EMAIL_TYPE = "EMAIL_TYPE";
    public static final String PHONE_TYPE = "PHONE_TYPE";
    public static final String SMS_TYPE = "SMS_TYPE";
    public static final String CONTACT_TYPE = "CONTACT_TYPE";

    /**
     * Bundle keys read in this order, so a contact carries at most three phone numbers.
     */
    private static final String[] PHONE_KEYS = {
            ContactsContract.Intents.Insert.PHONE,
            ContactsContract.Intents.Insert.SECONDARY_PHONE,
            ContactsContract.Intents.Insert.TERTIARY_PHONE
    };

    /**
     * Likewise, at most three emails are encoded, in this key order.
     */
    private static final String[] EMAIL_KEYS = {
            ContactsContract.Intents.Insert.EMAIL,
            ContactsContract.Intents.Insert.SECONDARY_EMAIL,
            ContactsContract.Intents.Insert.TERTIARY_EMAIL
    };

    /**
     * Opaque ARGB colours for light and dark modules.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Requested width and height in pixels for QRCodeWriter.
     */
    private final int dimension;
    private final boolean useVCard;
    /**
     * Null when the intent gave nothing usable.
     */
    private String contents;

    public QRCodeEncoder(Context context, Intent intent, int dimension, boolean useVCard) {
        this.dimension = dimension;
        this.useVCard = useVCard;
        if (ACTION_ENCODE.equals(intent.getAction())) {
            encodeContentsFromIntent(intent);
        }
    }

    /**
     * Returns null when the intent gave nothing to encode.
     */
    public Bitmap encodeAsBitmap() throws WriterException {
        if (TextUtils.isEmpty(contents)) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // Contents that ISO-8859-1 cannot represent get a UTF-8 character set hint; otherwise no
        // hints are passed and the writer uses its default.
        if (!Charset.forName("ISO-8859-1").newEncoder().canEncode(contents)) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);
        // Width and height are read back from the matrix, not assumed to equal dimension.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row, one int per module pixel.
                pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width, matching the row layout above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private void encodeContentsFromIntent(Intent intent) {
        String type = intent.getStringExtra("ENCODE_TYPE");
        if (TEXT_TYPE.equals(type)) {
            contents = trimmed(intent.getStringExtra("ENCODE_DATA"));
        } else if (EMAIL_TYPE.equals(type)) {
            String email = trimmed(intent.getStringExtra("ENCODE_DATA"));
            contents = email != null ? "mailto:" + email : null;
        } else if (PHONE_TYPE.equals(type)) {
            String phone = trimmed(intent.getStringExtra("ENCODE_DATA"));
            contents = phone != null ? "tel:" + phone : null;
        } else if (SMS_TYPE.equals(type)) {
            String phone = trimmed(intent.getStringExtra("ENCODE_DATA"));
            contents = phone != null ? "smsto:" + phone : null;
        } else if (CONTACT_TYPE.equals(type)) {
            Bundle bundle = intent.getBundleExtra("ENCODE_DATA");
            if (bundle != null) {
                // A missing bundle leaves contents null.
                contents = useVCard ? encodeVCard(bundle) : encodeMecard(bundle);
            }
        }
    }

    /**
     * MECARD:N:name;TEL:number;EMAIL:address;; with \ ; , : escaped by a backslash.
     */
    private static String encodeMecard(Bundle bundle) {
        StringBuilder fields = new StringBuilder();
        appendField(fields, "N:", bundle.getString(ContactsContract.Intents.Insert.NAME), ";", true);
        for (String key : PHONE_KEYS) {
            appendField(fields, "TEL:", bundle.getString(key), ";", true);
        }
        for (String key : EMAIL_KEYS) {
            appendField(fields, "EMAIL:", bundle.getString(key), ";", true);
        }
        // The closing ";" follows the last field's own ";". Example: name "Smith, J" and phone
        // "555" give MECARD:N:Smith\, J;TEL:555;; and a bundle with no usable fields gives null.
        return fields.length() > 0 ? "MECARD:" + fields + ";" : null;
    }

    private static String encodeVCard(Bundle bundle) {
        StringBuilder fields = new StringBuilder();
        // vCard fields are written unescaped, one per line. Example: name "Ann" alone gives
        // BEGIN:VCARD\nVERSION:3.0\nN:Ann\nEND:VCARD.
        appendField(fields, "N:", bundle.getString(ContactsContract.Intents.Insert.NAME), "\n", false);
        for (String key : PHONE_KEYS) {
            appendField(fields, "TEL:", bundle.getString(key), "\n", false);
        }
        for (String key : EMAIL_KEYS) {
            appendField(fields, "EMAIL:", bundle.getString(key), "\n", false);
        }
        return fields.length() > 0 ? "BEGIN:VCARD\nVERSION:3.0\n" + fields + "END:VCARD" : null;
    }

    private static void appendField(StringBuilder fields, String prefix, String value, String terminator,
                                    boolean escape) {
        value = trimmed(value);
        if (value != null) {
            // The replacement puts a literal backslash before each \ ; , or :, e.g. "a;b" becomes
            // "a\;b". Blank values add nothing, prefix included.
            fields.append(prefix).append(escape ? value.replaceAll("([\\\\;,:])", "\\\\$1") : value)
                    .append(terminator);
        }
    }

    private static String trimmed(String s) {
        if (s == null) {
            return null;
        }
        String result = s.trim();
        // Whitespace-only input becomes null, so callers need to test only for null.
        return result.isEmpty() ? null : result;
    }
}
