/*
 * Shows one scan result and runs the action its type implies. onCreate reads the extras once into
 * type and contents, fills the views and wires three buttons: the main action, copy and share. The
 * type string picks both the button label (getActionText) and the handler (runAction), and both
 * fall back to a web search for a null or unrecognised type, so the label and the action stay
 * paired. Actions handled by other apps go through launch, which turns a missing app into a toast;
 * links open in WebViewActivity through openUrl. The ad slot is shown in onCreate, handed to the
 * base class through createAd and destroyed in onDestroy.
 */
package com.google.zxing.client.android;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeren.ads.BaseAdActivity;
import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdListener;
import com.obmeren.intent.IntentUtils;
import com.obmeren.intent.MainlandDetector;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows one scanned or stored result from its extras (image, format, type, time, contents) with
 * the action its type implies, and the result native ad below it.
 */
public class ResultActivity extends BaseAdActivity {

  /**
   * Insert keys for the first three phone numbers; buildContactIntent copies the phoneNumbers
   * extra into them by index, so a fourth number or later is not passed on.
   */
  private static final String[] PHONE_KEYS = {
      ContactsContract.Intents.Insert.PHONE,
      ContactsContract.Intents.Insert.SECONDARY_PHONE,
      ContactsContract.Intents.Insert.TERTIARY_PHONE
  };
  /**
   * Insert keys for the first three emails, filled by index from the Emails extra in the same way
   * as PHONE_KEYS.
   */
  private static final String[] EMAIL_KEYS = {
      ContactsContract.Intents.Insert.EMAIL,
      ContactsContract.Intents.Insert.SECONDARY_EMAIL,
      ContactsContract.Intents.Insert.TERTIARY_EMAIL
  };

  /**
   * Taken from the "Type" extra and may be null; getActionText and runAction both treat null as a
   * search.
   */
  private String type;
  /**
   * Not null after onCreate, so copy, share, search, the tel: fallback and openUrl can use it
   * without checks.
   */
  private String contents;
  /**
   * Built by the field initializer with the result placement; its adListener is what createAd
   * returns for that placement.
   */
  private final NativeAdSlot adSlot = new NativeAdSlot(this, AdConstants.AdPlacement.ENUM_RESULT_NATIVE);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_result);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.title_scan_result);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    Intent intent = getIntent();
    type = intent.getStringExtra("Type");
    contents = intent.getStringExtra("DisplayContents");
    // An empty string replaces a missing extra, so telUri.startsWith in runAction cannot meet null
    // when it falls back to contents.
    if (contents == null) {
      contents = "";
    }
    // Only used to decide whether a link opens automatically.
    boolean isFromHistory = intent.getBooleanExtra("isFromHistory", false);

    ImageView imageView = (ImageView) findViewById(R.id.iv_result_image);
    // The "Bitmap" extra carries a Uri, not a Bitmap. Without it the image view is set GONE, so
    // the layout leaves no empty space for it.
    Uri bitmapUri = intent.getParcelableExtra("Bitmap");
    if (bitmapUri != null) {
      imageView.setImageURI(bitmapUri);
    } else {
      imageView.setVisibility(View.GONE);
    }
    ((TextView) findViewById(R.id.tv_result_format))
        .setText(getString(R.string.result_format, intent.getStringExtra("BarcodeFormat")));
    ((TextView) findViewById(R.id.tv_result_type)).setText(getString(R.string.result_type, type));
    // A result without a timestamp shows the current time.
    long timestamp = intent.getLongExtra("Timestamp", System.currentTimeMillis());
    ((TextView) findViewById(R.id.tv_result_time)).setText(getString(R.string.result_time,
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timestamp))));
    ((TextView) findViewById(R.id.tv_result_contents)).setText(contents);

    Button actionButton = (Button) findViewById(R.id.btn_result_action);
    // The label comes from the same type mapping that runAction switches on.
    actionButton.setText(getActionText());
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        runAction();
      }
    });
    findViewById(R.id.btn_result_copy).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // getSystemService may return null; then nothing is copied and no toast appears. The clip
        // label is the type, which may be null.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
          clipboard.setPrimaryClip(ClipData.newPlainText(type, contents));
          Toast.makeText(ResultActivity.this, R.string.toast_copied, Toast.LENGTH_SHORT).show();
        }
      }
    });
    findViewById(R.id.btn_result_share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, contents);
        // The chooser goes through launch, so a device with no share target shows the no-app toast
        // instead of crashing.
        launch(Intent.createChooser(share, getString(R.string.share_title)));
      }
    });

    // The ad container is filled only when shouldHideAds returns false.
    if (!MainlandDetector.shouldHideAds(this)) {
      adSlot.show((ViewGroup) findViewById(R.id.ad_container));
    }

    // A freshly scanned link opens at once when the setting asks for it; one from history waits
    // for a tap.
    if ("URI".equals(type) && !isFromHistory && PreferenceManager
        .getDefaultSharedPreferences(this).getBoolean("preferences_auto_open_web", false)) {
      // This happens in onCreate, so the web page opens on top of this screen and back returns to
      // the result.
      openUrl(contents);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The Up arrow finishes this activity and returns to whatever started it.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    // The ad slot is released before the base class tears the activity down.
    adSlot.destroy();
    super.onDestroy();
  }

  /**
   * Returns a string resource id. Null is checked first because a switch on a null String throws
   * NullPointerException.
   */
  private int getActionText() {
    if (type == null) {
      return R.string.action_search;
    }
    switch (type) {
      case "URI":
        return R.string.action_open_link;
      case "TEL":
        return R.string.action_call;
      case "SMS":
        return R.string.action_send_sms;
      case "EMAIL_ADDRESS":
        return R.string.action_send_email;
      case "ADDRESSBOOK":
        return R.string.action_add_contact;
      case "CALENDAR":
        return R.string.action_add_event;
      case "GEO":
        return R.string.action_show_map;
      case "WIFI":
        return R.string.action_wifi_settings;
      default:
        return R.string.action_search;
    }
  }

  private void runAction() {
    Intent intent = getIntent();
    // Null becomes "" for the same switch reason; "" falls to the default search branch.
    String actionType = type == null ? "" : type;
    switch (actionType) {
      case "URI":
        openUrl(contents);
        break;
      case "TEL": {
        // A telUri extra is preferred. Otherwise contents is used and "tel:" is added when
        // missing, e.g. "555 1234" becomes "tel:555 1234". ACTION_DIAL only opens the dialer and
        // does not place the call.
        String telUri = intent.getStringExtra("telUri");
        if (TextUtils.isEmpty(telUri)) {
          telUri = contents;
        }
        if (!telUri.startsWith("tel:")) {
          telUri = "tel:" + telUri;
        }
        launch(new Intent(Intent.ACTION_DIAL, Uri.parse(telUri)));
        break;
      }
      case "SMS": {
        String[] numbers = intent.getStringArrayExtra("phoneNumbers");
        // Numbers are joined with commas, e.g. {"123","456"} gives "smsto:123,456". With no
        // numbers the Uri is "smsto:" and the recipient is left blank.
        String to = numbers != null ? TextUtils.join(",", numbers) : "";
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
        // The body may be null when the extra is missing.
        sms.putExtra("sms_body", intent.getStringExtra("smsBody"));
        launch(sms);
        break;
      }
      case "EMAIL_ADDRESS":
        // The recipient, CC and BCC arrays are passed as read and may be null.
        IntentUtils.sendEmail(this, intent.getStringArrayExtra("email_getTos"),
            intent.getStringArrayExtra("email_getCCs"), intent.getStringArrayExtra("email_getBCCs"),
            intent.getStringExtra("email_getSubject"), intent.getStringExtra("email_getBody"));
        break;
      case "ADDRESSBOOK":
        launch(buildContactIntent(intent));
        break;
      case "CALENDAR":
        launch(buildEventIntent(intent));
        break;
      case "GEO": {
        String geoUri = intent.getStringExtra("geoUri");
        // Without a geoUri, the Uri is built from latitude and longitude, each defaulting to 0, so
        // missing values give "geo:0.0,0.0".
        if (TextUtils.isEmpty(geoUri)) {
          geoUri = "geo:" + intent.getDoubleExtra("latitude", 0) + ","
              + intent.getDoubleExtra("longitude", 0);
        }
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
        break;
      }
      case "WIFI":
        // Only the Wi-Fi settings screen is opened; the scanned network details are not passed on.
        launch(new Intent(Settings.ACTION_WIFI_SETTINGS));
        break;
      default: {
        // Reached for null, "" and every type not listed above.
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
        search.putExtra(SearchManager.QUERY, contents);
        // The search country chosen in the settings ("-" is none) searches from that country.
        String country = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("preferences_search_country", "-");
        if (!"-".equals(country)) {
          search = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?gl="
              + Uri.encode(country) + "&q=" + Uri.encode(contents)));
        }
        launch(search);
        break;
      }
    }
  }

  /**
   * Only the first name is used. Every other extra is put even when null, and a null extra leaves
   * the field empty in the insert form.
   */
  private Intent buildContactIntent(Intent extras) {
    Intent insert = new Intent(ContactsContract.Intents.Insert.ACTION);
    insert.setType(ContactsContract.Contacts.CONTENT_TYPE);
    String[] names = extras.getStringArrayExtra("AddressBookNames");
    if (names != null && names.length > 0) {
      insert.putExtra(ContactsContract.Intents.Insert.NAME, names[0]);
    }
    insert.putExtra(ContactsContract.Intents.Insert.PHONETIC_NAME,
        extras.getStringExtra("AddressBookPronunciation"));
    String[] phones = extras.getStringArrayExtra("phoneNumbers");
    // Stops at the shorter of the two arrays, e.g. five numbers fill three keys and two arrive as
    // zero keys.
    for (int i = 0; phones != null && i < phones.length && i < PHONE_KEYS.length; i++) {
      insert.putExtra(PHONE_KEYS[i], phones[i]);
    }
    String[] emails = extras.getStringArrayExtra("Emails");
    for (int i = 0; emails != null && i < emails.length && i < EMAIL_KEYS.length; i++) {
      insert.putExtra(EMAIL_KEYS[i], emails[i]);
    }
    insert.putExtra(ContactsContract.Intents.Insert.NOTES, extras.getStringExtra("AddressBookNote"));
    insert.putExtra(ContactsContract.Intents.Insert.IM_HANDLE,
        extras.getStringExtra("AddressBookInstantMessenger"));
    insert.putExtra(ContactsContract.Intents.Insert.POSTAL, extras.getStringExtra("AddressBookAddress"));
    insert.putExtra(ContactsContract.Intents.Insert.COMPANY, extras.getStringExtra("AddressBookOrg"));
    insert.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, extras.getStringExtra("AddressBookTitle"));
    return insert;
  }

  private Intent buildEventIntent(Intent extras) {
    Intent insert = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
    long start = extras.getLongExtra("calendar_start_timestamp", 0L);
    // -1 marks a missing end time, since a valid end is never negative.
    long end = extras.getLongExtra("calendar_end_timestamp", -1L);
    boolean allDay = extras.getBooleanExtra("calendar_is_start_all_day", false);
    // An event without an end lasts the day when it is all-day, and no time otherwise.
    if (end < 0L) {
      // Example: with start 1000 and all-day set, end becomes 1000 + 86,400,000 = 86,401,000. If
      // the event is not all-day, end equals start.
      end = allDay ? start + 24 * 60 * 60 * 1000L : start;
    }
    insert.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
    insert.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
    insert.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
    insert.putExtra(CalendarContract.Events.TITLE, extras.getStringExtra("calendar_summary"));
    insert.putExtra(CalendarContract.Events.EVENT_LOCATION, extras.getStringExtra("calendar_location"));
    insert.putExtra(CalendarContract.Events.DESCRIPTION, extras.getStringExtra("calendar_description"));
    String[] attendees = extras.getStringArrayExtra("calendar_attendees");
    if (attendees != null) {
      // Attendees are added as EXTRA_EMAIL only when the array exists.
      insert.putExtra(Intent.EXTRA_EMAIL, attendees);
    }
    return insert;
  }

  private void openUrl(String url) {
    // The link opens in the in-app viewer through startActivity directly, not through launch.
    Intent web = new Intent(this, WebViewActivity.class);
    web.putExtra(WebViewActivity.EXTRA_URL, url);
    startActivity(web);
  }

  private void launch(Intent intent) {
    try {
      // Only ActivityNotFoundException is caught; it becomes the no-app toast, and the screen
      // stays open.
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.msg_no_app_for_action, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public final int getAdSlot() {
    // Every instance of this activity returns the same value, derived from the class name's hash.
    return ResultActivity.class.getName().hashCode();
  }

  @Override
  public final AdListener createAd(AdConstants.AdPlacement placement) {
    // Only the result native placement gets the slot's listener; any other placement gets null.
    if (placement == AdConstants.AdPlacement.ENUM_RESULT_NATIVE) {
      return adSlot.adListener;
    }
    return null;
  }
}
