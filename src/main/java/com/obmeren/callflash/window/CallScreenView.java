/*
 * Builds the full-screen incoming-call overlay. The constructor inflates the layout, picks the GIF
 * for the current theme and wires the two buttons. setNumber then looks up the caller in the
 * contacts provider and fills the title, subtitle and avatar. getWindowLp supplies the window
 * parameters for showing the view as a system overlay. Both buttons close the overlay through the
 * shared FloatWindowManager. Reject first tries to end the call through reflection.
 */
package com.obmeren.callflash.window;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obmeren.callflash.CallScreenThemeManager;
import com.obmeren.callflash.contact.ContactData;
import com.obmeren.callflash.view.CircleImageView;
import com.obmeren.callflash.view.RingingMainLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import qr.code.barcode.reader.scanner.R;

public final class CallScreenView extends FrameLayout implements
    View.OnClickListener {

  /**
   * @param context context
   */
  public CallScreenView(Context context) {
    super(context);
    // Inflating with this view as root attaches the layout's children here, so the findViewById
    // calls below can find them.
    LayoutInflater.from(context).inflate(R.layout.call_screen_main_layout, this);
    callLayout = (RingingMainLayout) findViewById(R.id.call_screen_layout);
    CallScreenThemeManager callScreenThemeManager = CallScreenThemeManager.getInstance();
    int themeIndex = callScreenThemeManager.getTheme();
    // A selected theme with no entry falls back to the drawable of theme 1.
    Integer res = CallScreenThemeManager.themeDrawables.get(themeIndex);
    if (res == null) {
      res = CallScreenThemeManager.themeDrawables.get(1);
    }
    // Inflation has already finished here, so RingingMainLayout's previewView is set and the GIF
    // and accept-button bounce start immediately.
    callLayout.setGifAnimBg(res);

    findViewById(R.id.call_screen_reject).setOnClickListener(this);
    findViewById(R.id.call_screen_accept).setOnClickListener(this);
    avatarView = (CircleImageView) findViewById(R.id.avatar);
  }

  /**
   * Layout params for the full-screen call overlay window.
   *
   * @return WindowManager.LayoutParams
   */
  public final WindowManager.LayoutParams getWindowLp() {
    // On Lollipop and later the content is laid out behind the status bar, matching the
    // full-screen window flags below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      );
    }
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    // A system error window type places the overlay above other app windows. NOT_FOCUSABLE keeps
    // key input away from it, and NOT_TOUCH_MODAL lets touches outside the window pass to windows
    // behind.
    lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    lp.format = PixelFormat.TRANSLUCENT;
    lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    lp.gravity = Gravity.LEFT | Gravity.TOP;
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    return lp;
  }

  public final void setNumber(String number) {
    TextView title = (TextView) findViewById(R.id.call_screen_title);
    TextView content = (TextView) findViewById(R.id.call_screen_content);

    // Look up the contact that owns this phone number
    Context context = getContext();
    ContactData contactData = new ContactData();
    // The three columns are read by position below: 0 is the contact id, 1 the display name, 2 the
    // stored number.
    String[] projection = {"_id", "display_name", "number"};
    // The caller's number is URI-encoded so characters such as + or # survive as one path segment
    // of the filter URI.
    Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
    // Only the first matching row is used. With no match, contactData keeps its empty defaults and
    // only a debug line is logged.
    if (cursor != null && cursor.getCount() > 0) {
      cursor.moveToFirst();
      int contactId = cursor.getInt(0);
      // For example, contact id 42 becomes the Contacts content URI with /42 appended, which is
      // later used to open the photo.
      contactData.contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
      contactData.name = cursor.getString(1);
      contactData.number = cursor.getString(2);
    } else {
      Log.d("ContactUtils", "getPeople null");
    }
    // The cursor is closed on both the match and no-match paths, but only if the query returned
    // one.
    if (cursor != null) {
      cursor.close();
    }

    // With no matching contact, both name and number are empty, so both the title and the subtitle
    // show the raw incoming number.
    title.setText(firstNonEmpty(contactData.name, number));
    content.setText(firstNonEmpty(contactData.number, number));

    // This is only true after a successful lookup, because unmatched data still holds the very
    // same Uri.EMPTY instance. Without a match, the avatar keeps the layout's default image.
    if (contactData.contactUri != Uri.EMPTY) {
      InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
              getContext().getContentResolver(),
              contactData.contactUri);
      Bitmap contactPhoto = BitmapFactory.decodeStream(stream);
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignore) {
        }
      }
      // A contact without a decodable photo gets the default head image instead of an empty
      // avatar.
      if (contactPhoto == null) {
        final Drawable drawable = ContextCompat
                .getDrawable(getContext(), R.drawable.ic_screenflash_for_call_default_head_big);
        avatarView.setImageDrawable(drawable);
      } else {
        avatarView.setImageBitmap(contactPhoto);
      }
    }
  }

  /**
   * The GIF background layout found once in the constructor.
   */
  private         RingingMainLayout callLayout;

  /**
   * Filled by setNumber with the contact photo or the default head image.
   */
  private         CircleImageView   avatarView;

  @Override
  public final void onClick(View view) {
    // Reject ends the call through the hidden telephony interface, fetched and called through
    // reflection; any failure is only logged, and the overlay is dismissed either way.
    if (view.getId() == R.id.call_screen_reject) {
      Context context = getContext();
      TelephonyManager tm;
      try {
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Method methodGetITelephony = Class.forName(tm.getClass().getName())
                .getDeclaredMethod("getITelephony");
        methodGetITelephony.setAccessible(true);
        Object telephony = methodGetITelephony.invoke(tm);
        // endCall is looked up on the runtime class of the object getITelephony returned, not on a
        // known interface type.
        telephony.getClass().getMethod("endCall").invoke(telephony);
      } catch (Exception e) {
        Log.e("TelephonyUtil", e.toString());
      }
      FloatWindowManager.getInstance().dismiss();
    } else if (view.getId() == R.id.call_screen_accept) {
      // Accept only closes the overlay; nothing in this method answers the call.
      FloatWindowManager.getInstance().dismiss();
    }
  }

  /**
   * Returns value unless it is null or empty; fallback is returned as-is, even if empty.
   */
  private static String firstNonEmpty(String value, String fallback) {
    if (!TextUtils.isEmpty(value)) {
      return value;
    }
    return fallback;
  }
}
