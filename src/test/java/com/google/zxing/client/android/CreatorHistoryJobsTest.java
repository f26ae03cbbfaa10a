/*
 * Runs the create page, the history page and CreatorResultActivity from a real app launch.
 * openCreator launches the app, drains what it started and switches the pager to the create
 * fragment. form taps a grid type and fills boxes; create taps the toolbar's create item and
 * decodes the shown QR bitmap with ZXing, so checks compare the payload actually encoded. Contacts
 * is an in-memory provider used by the picker test, and history checks read back what
 * HistoryManager stored. ShadowUriImageDecoder lets setImageURI produce real pixels, and
 * restoreZone puts the default time zone back after each test.
 */
package com.google.zxing.client.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obmeren.common.ad.AdConstants.AdPlacement;
import com.obmeren.common.ad.AdManager;
import com.obmeren.common.billing.BillingActivity;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import qr.code.barcode.reader.scanner.StartApp;

/** The create page, the history page and the created-code screen, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreatorHistoryJobsTest.ShadowUriImageDecoder.class)
public class CreatorHistoryJobsTest {
  /** The host's part: SDK 35's ImageView.setImageURI decodes through ImageDecoder, which Robolectric's
   *  legacy graphics cannot do for a file Uri (no pixels); this reads that Uri with BitmapFactory. */
  @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
  public static class ShadowUriImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static Drawable decodeDrawable(ImageDecoder.Source source, ImageDecoder.OnHeaderDecodedListener l) throws IOException {
      // Only ContentResolverSource sources are rerouted. Every other source goes to the
      // framework's own decodeDrawable through the reflector interface.
      if (!source.getClass().getSimpleName().equals("ContentResolverSource")) return reflector(Original.class).decodeDrawable(source, l);
      // mResolver and mUri are private fields of the source, read by reflection. The stream is
      // closed by try-with-resources, and the header listener is never called on this path.
      ContentResolver resolver = ReflectionHelpers.getField(source, "mResolver");
      try (InputStream in = resolver.openInputStream((Uri) ReflectionHelpers.getField(source, "mUri"))) {
        return new BitmapDrawable(BitmapFactory.decodeStream(in));
      }
    }

    @ForType(ImageDecoder.class)
    interface Original {
      @Static @Direct Drawable decodeDrawable(ImageDecoder.Source source, ImageDecoder.OnHeaderDecodedListener l);
    }
  }

  /**
   * Captured when the test object is built, before any test changes it. The default zone is
   * JVM-wide, so restoreZone must put it back.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private CaptureActivity activity;
  private QrcodeCreatorFragment creator;

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  /**
   * Pixels are copied as ARGB ints, binarized with HybridBinarizer and read by QRCodeReader. When
   * no code is found, decode throws, so a test fails instead of getting null.
   */
  public static String decode(Bitmap bitmap) throws Exception {
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
  }

  /**
   * The image view must hold a BitmapDrawable; any other drawable makes the cast fail.
   */
  static String decode(View image) throws Exception {
    return decode(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap());
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Intent nextStarted() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /**
   * Switches without smooth scrolling, idles so fragment transactions run, then returns the first
   * attached fragment of the class. Passing Fragment.class matches any fragment, so those calls
   * only switch pages.
   */
  private <T extends Fragment> T page(int index, Class<T> cls) {
    ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index, false);
    idle();
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
    throw new AssertionError(cls);
  }

  private void openCreator() throws Exception {
    activity = (CaptureActivity) StartApp.launch();
    // Starts caused by the launch are drained here, so nextStarted later returns only starts the
    // test causes.
    while (nextStarted() != null) { }
    creator = page(CaptureActivity.CREATE_PAGE, QrcodeCreatorFragment.class);
  }

  private <T extends View> T view(int id) {
    // The cast is unchecked; asking for the wrong view type fails later, where the caller uses the
    // result.
    return (T) creator.getView().findViewById(id);
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  /** Taps type n of the grid (0-8) and types the values into the boxes ids[0], values[0], ids[1], ... */
  private void form(int type, Object... boxes) {
    (type < 6 ? creator.firstPageGrid : creator.secondPageGrid).performItemClick(null, type % 6, type % 6);
    // The boxes must come in id/text pairs; an odd count runs past the array end.
    for (int i = 0; i < boxes.length; i += 2) ((EditText) view((Integer) boxes[i])).setText((String) boxes[i + 1]);
  }

  /** A second later, taps the create menu item; returns what the shown code decodes to, or null. */
  private String create() throws Exception {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // This fails the test if the page has not made the create item visible by the time the looper
    // has idled.
    assertTrue(activity.toolbar.getMenu().findItem(R.id.creator).isVisible());
    activity.toolbar.getMenu().performIdentifierAction(R.id.creator, 0);
    idle();
    // Returns null when the done layout stays hidden, which is how a refused creation shows.
    return view(R.id.linear_create_qrcode_done).getVisibility() == View.VISIBLE ? decode(view(R.id.iv_qrcode_done)) : null;
  }

  private void pickTime(int box, int hour, int minute) {
    view(box).performClick();
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // DatePickerDialog months are zero-based, so 4 is the fifth month, matching the event's
    // DTSTART.
    date.updateDate(2030, 4, 17);
    date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
    time.updateTime(hour, minute);
    time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  @Test
  public void eachFormCreatesACodeThatDecodesToItsPayload() throws Exception {
    // A non-UTC zone is set so that any conversion of the picked times would change the encoded
    // event.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    openCreator();
    // Leaving the page and coming back rebuilds its view: still two grid pages.
    page(CaptureActivity.SETTING_PAGE, Fragment.class);
    page(CaptureActivity.CREATE_PAGE, Fragment.class);
    assertEquals(2, ((ViewPager) view(R.id.viewpager)).getAdapter().getCount());
    // Type 0 with its box left empty: create refuses and shows create_null_toast.
    form(0);
    assertNull(create());
    assertEquals(activity.getString(R.string.create_null_toast), ShadowToast.getTextOfLatestToast());
    ((EditText) view(R.id.et_weblink)).setText("example.com/a");
    // The tip counts the typed characters: "example.com/a" has 13.
    assertEquals("13 characters", text(R.id.tv_weblink_tip2));
    view(R.id.iv_clear_weblink).performClick();
    // The clear button empties the box, resets the count and hides itself.
    assertEquals("|0 characters|" + View.INVISIBLE, text(R.id.et_weblink) + "|" + text(R.id.tv_weblink_tip2) + "|"
        + view(R.id.iv_clear_weblink).getVisibility());
    ((EditText) view(R.id.et_text)).setText("ab");
    view(R.id.iv_clear_text).performClick();
    assertEquals("0 characters", text(R.id.tv_text_tip2));

    // Each row holds: grid type, expected decoded payload, stored history type, then the box
    // id/text pairs that form types in.
    Object[][] cases = {
        {0, "http://example.com/a", "URI", R.id.et_weblink, "example.com/a"},
        {1, "Hello 世界", "TEXT_TYPE", R.id.et_text, "Hello 世界"},
        {2, "MECARD:N:Ann Lee;TEL:555-0199;EMAIL:ann@example.com;;", "CONTACT_TYPE", R.id.et_contact_name, "Ann Lee",
            R.id.et_contact_num, "555-0199", R.id.et_contact_email, "ann@example.com"},
        {3, "tel:+15550100", "PHONE_TYPE", R.id.et_phone_num, "+15550100"},
        {4, "mailto:ann@example.com", "EMAIL_TYPE", R.id.et_email, "ann@example.com"},
        {5, "smsto:+15550100", "SMS_TYPE", R.id.et_sms, "+15550100"},
        {6, "WIFI:T:WEP;S:home;P:secret;;", "WIFI", R.id.et_wifi_ssid, "home", R.id.et_wifi_pass, "secret"},
        {6, "WIFI:T:nopass;S:cafe;P:;;", "WIFI", R.id.et_wifi_ssid, "cafe", R.id.et_wifi_pass, ""},
        {7, "geo:48.8584,2.2945", "GEO", R.id.et_geo_latitude, "48.8584", R.id.et_geo_longitude, "2.2945"},
        // Picked in UTC+8: 09:05 stays 09:05 in the box and in the event (local time, no "Z").
        {8, "BEGIN:VEVENT\nSUMMARY:Demo\nDTSTART:20300517T090500\nDTEND:20300517T103000\nLOCATION:Hall\nEND:VEVENT",
            "CALENDAR", R.id.et_calender_title, "Demo", R.id.et_calender_location, "Hall"},
    };
    List<String> types = new ArrayList<>();
    for (Object[] c : cases) {
      int type = (Integer) c[0];
      // Copying from index 3 passes only the box pairs to form.
      form(type, java.util.Arrays.copyOfRange(c, 3, c.length));
      // In Wi-Fi rows c[6] is the password. An empty password taps the no-security option, giving
      // T:nopass; otherwise the other option gives T:WEP.
      if (type == 6) view("".equals(c[6]) ? R.id.tv_wifi_none : R.id.tv_wifi_web).performClick();
      if (type == 8) {
        pickTime(R.id.et_calender_start_time, 9, 5);
        pickTime(R.id.et_calender_end_time, 10, 30);
        // contains accepts both "9:05" and "09:05", so the box's hour padding does not matter.
        assertTrue(text(R.id.et_calender_start_time), text(R.id.et_calender_start_time).contains("9:05"));
      }
      assertEquals(c[1], create());
      // Inserted at the front because history lists newest first, as the comparison below
      // requires.
      types.add(0, (String) c[2]);
      // Both ways out are tried. Even types use the first visible ImageButton in the toolbar, odd
      // types use back, and both must return to the type list with the done layout gone.
      if (type % 2 == 0) find(activity.toolbar, ImageButton.class).performClick(); else activity.onBackPressed();
      assertEquals(View.VISIBLE + "" + View.GONE, view(R.id.sv_type_list).getVisibility() + "" + view(R.id.linear_create_qrcode_done).getVisibility());
    }
    List<HistoryItem> history = activity.historyManager.buildHistoryItems();
    List<String> stored = new ArrayList<>();
    for (HistoryItem item : history) stored.add(item.getType());
    assertEquals(types, stored);
    // With ten cases stored newest first, the contact (case 2) sits at index 10 - 3 = 7.
    HistoryItem contact = history.get(cases.length - 3);
    assertEquals("CONTACT_TYPE 555-0199", contact.getType() + " " + contact.getPhoneNumber());
    // The contact (a bundle) is not counted, as createQrcodeFromBundle says.
    assertEquals(9, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_statistics_create", 0));
  }

  /** Ann (7) has two numbers and one address, Bob (8) one number and two addresses. */
  public static class Contacts extends ContentProvider {
    /**
     * Built in onCreate and used by query; create(null) makes an in-memory database.
     */
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
      db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
      db.execSQL("INSERT INTO contacts VALUES (7, 'Ann Lee'), (8, 'Bob Roe')");
      // Ids rise in the order the tests expect the pickers to offer values: 555-0101 before
      // 555-0102.
      db.execSQL("INSERT INTO data VALUES (101, 7, 'phone', '555-0101'), (102, 7, 'phone', '555-0102'), (103, 7, 'email', 'ann@example.com'),"
          + " (104, 8, 'phone', '555-0200'), (105, 8, 'email', 'bob@example.com'), (106, 8, 'email', 'bob@work.example')");
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Contact URIs look up the row whose _id is the last path segment. Other URIs are read as
      // phone or email data by their last segment.
      if (uri.getPathSegments().get(0).equals("contacts")) {
        return db.query("contacts", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
      }
      String kind = uri.getLastPathSegment().equals("phones") ? "phone" : "email";
      // The caller's selection and arguments are wrapped in a mimetype filter, so an email query
      // never returns phones. Rows come sorted by _id.
      return db.query("data", projection, "mimetype='" + kind + "' AND (" + selection + ")", args, null, null, "_id");
    }

    /**
     * The pickers only query, so these return null or 0.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  /** Taps the pick button, answers the system picker with that contact, and picks item `which` when a chooser shows. */
  private void pick(int button, long contactId, int which, String... offered) {
    view(button).performClick();
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // The button must start a contacts ACTION_PICK; the reply is that contact's Uri appended to
    // the picked data Uri.
    assertEquals(Intent.ACTION_PICK + " " + ContactsContract.Contacts.CONTENT_URI, started.intent.getAction() + " " + started.intent.getData());
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
        new Intent().setData(ContentUris.withAppendedId(started.intent.getData(), contactId)));
    idle();
    // With no offered values, the single value is filled directly and no chooser is expected, as
    // with Bob's one number.
    if (offered.length == 0) return;
    AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.choose_number_title), shadowOf(chooser).getTitle().toString());
    List<String> items = new ArrayList<>();
    for (CharSequence item : shadowOf(chooser).getItems()) items.add(item.toString());
    assertEquals(asList(offered), items);
    // The items must match the offered values in order before item which is clicked.
    shadowOf(chooser).clickOnItem(which);
  }

  @Test
  public void pickersFillTheFormsFromTheContacts() throws Exception {
    // Registering under ContactsContract.AUTHORITY sends the app's contact queries to the
    // in-memory provider.
    Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    openCreator();
    form(3);
    pick(R.id.iv_phone_num_pick, 8, 0);
    assertEquals("555-0200", text(R.id.et_phone_num));
    // Ann has two numbers, so a chooser appears; index 1 picks the second.
    pick(R.id.iv_phone_num_pick, 7, 1, "555-0101", "555-0102");
    assertEquals("555-0102", text(R.id.et_phone_num));
    activity.onBackPressed();
    form(4);
    pick(R.id.iv_email_pick, 8, 1, "bob@example.com", "bob@work.example");
    assertEquals("bob@work.example", text(R.id.et_email));
    activity.onBackPressed();
    form(5);
    pick(R.id.iv_sms_pick, 7, 0, "555-0101", "555-0102");
    assertEquals("555-0101", text(R.id.et_sms));
    activity.onBackPressed();
    form(2);
    pick(R.id.iv_contact_pick, 7, 0);
    // The contact picker joins all numbers with commas, leaving a trailing comma, and fills the
    // one address.
    assertEquals("Ann Lee|555-0101,555-0102,|ann@example.com",
        text(R.id.et_contact_name) + "|" + text(R.id.et_contact_num) + "|" + text(R.id.et_contact_email));
    assertEquals("MECARD:N:Ann Lee;TEL:555-0101;TEL:555-0102;EMAIL:ann@example.com;;", create());
    HistoryItem row = activity.historyManager.buildHistoryItems().get(0);
    // Each number is its own TEL field in the code, but the stored row joins them with "|".
    assertEquals("CONTACT_TYPE 555-0101|555-0102", row.getType() + " " + row.getPhoneNumber());
    // Bob's two addresses go in as two; his number, cleared from the box, is neither encoded nor stored.
    activity.onBackPressed();
    form(2);
    pick(R.id.iv_contact_pick, 8, 0);
    // Tapping the contact type again keeps the picked name and addresses, as the encoded result
    // shows; only the number box is emptied.
    form(2, R.id.et_contact_num, "");
    assertEquals("MECARD:N:Bob Roe;EMAIL:bob@example.com;EMAIL:bob@work.example;;", create());
    row = activity.historyManager.buildHistoryItems().get(0);
    assertEquals("|bob@example.com|bob@work.example", row.getPhoneNumber() + "|" + row.getEmails());
  }

  private static Uri sharedStream(String type) {
    // The share must start a chooser wrapping ACTION_SEND with the given MIME type; the stream Uri
    // inside is returned.
    Intent chooser = nextStarted();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND + " " + type, send.getAction() + " " + send.getType());
    return send.getParcelableExtra(Intent.EXTRA_STREAM);
  }

  @Test
  public void saveStoresTheCodeInTheGalleryAndShareSendsTheImage() throws Exception {
    openCreator();
    form(1, R.id.et_text, "shared text");
    assertEquals("shared text", create());
    view(R.id.tv_qrcode_done_save).performClick();
    assertEquals(activity.getString(R.string.toast_save_success), ShadowToast.getTextOfLatestToast());
    // The first insert the shadow resolver recorded must target external images in MediaStore.
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
    view(R.id.tv_qrcode_done_share).performClick();
    InputStream shared = activity.getContentResolver().openInputStream(sharedStream("image/*"));
    // Decoding the shared image back to the text shows that the share sends the code picture.
    assertEquals("shared text", decode(BitmapFactory.decodeStream(shared)));
  }

  private static void longPress(ListView list, int position) {
    View row = list.getChildAt(position);
    long t = SystemClock.uptimeMillis();
    // The touch point is the row's centre in list coordinates.
    float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    // Two seconds is past the platform long-press timeout, so the long press fires while the clock
    // moves, before UP arrives.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y, 0));
    idle();
  }

  private static <T extends View> T find(View view, Class<T> cls) {
    // Depth-first search: the first visible match wins, and a match's own children are not
    // searched. Invisible views do not match, but their children are still searched.
    if (cls.isInstance(view) && view.getVisibility() == View.VISIBLE) return cls.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), cls);
      if (found != null) return found;
    }
    return null;
  }

  /** The selection bar's title, or null when the selection mode is off. */
  private String selectionTitle() {
    // The contextual bar is found by type; while selection mode is off none is visible and null
    // comes back.
    ActionBarContextView bar = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
    return bar == null ? null : bar.getTitle().toString();
  }

  private void selectionMenu(int id) {
    // The bar's menu items are reached through the ActionMenuView inside it.
    find(find(activity.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class).getMenu().performIdentifierAction(id, 0);
    idle();
  }

  private List<String> rows(ListView list) {
    List<String> rows = new ArrayList<>();
    // Only rows currently laid out as children are read, which here is the whole short list.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      rows.add(((TextView) row.findViewById(R.id.history_title)).getText() + " " + ((TextView) row.findViewById(R.id.history_detail)).getText()
          + " " + shadowOf(((ImageView) row.findViewById(R.id.history_logo)).getDrawable()).getCreatedFromResId());
    }
    return rows;
  }

  private List<String> stored() {
    List<String> texts = new ArrayList<>();
    for (HistoryItem item : activity.historyManager.buildHistoryItems()) texts.add(item.getDisplay());
    return texts;
  }

  @Test
  public void historyListsOpensDeletesSelectsAndExports() throws Exception {
    openCreator();
    View page = page(CaptureActivity.HISTORY_PAGE, HistoryFragment.class).getView();
    ListView list = (ListView) page.findViewById(R.id.list_view);
    assertEquals(View.VISIBLE, page.findViewById(R.id.empty_view).getVisibility());
    Result scan = new Result("http://example.com/s", null, null, BarcodeFormat.QR_CODE, 1000L);
    // A scan with timestamp 1000 and a 20x20 bitmap is stored directly, so history holds one
    // scanned row before the created ones.
    activity.historyManager.addHistoryItem(scan, ResultHandlerFactory.makeResultHandler(activity, scan), Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
    page(CaptureActivity.CREATE_PAGE, Fragment.class);
    for (String text : new String[] {"first", "second"}) {
      form(1, R.id.et_text, text);
      create();
      activity.onBackPressed();
    }
    form(7, R.id.et_geo_latitude, "1.5", R.id.et_geo_longitude, "2.5");
    create();
    page(CaptureActivity.HISTORY_PAGE, Fragment.class);
    assertEquals(View.GONE, page.findViewById(R.id.empty_view).getVisibility());
    // Newest first, each row with its type's icon; the scan comes last with the weblink icon.
    assertEquals(asList("GEO geo:1.5,2.5 " + R.drawable.ic_geo, "TEXT_TYPE second " + R.drawable.ic_text,
        "TEXT_TYPE first " + R.drawable.ic_text, "URI http://example.com/s " + R.drawable.ic_weblink), rows(list));

    // Row 3 is the scan, so ResultActivity opens. Its Bitmap extra is the stored bitmap string
    // parsed as a Uri, and the timestamp is the scan's 1000.
    list.performItemClick(list.getChildAt(3), 3, 3);
    Intent opened = nextStarted();
    assertEquals(ResultActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(Uri.parse(activity.historyManager.buildHistoryItems().get(3).getBarcodeBitmap()), opened.getParcelableExtra("Bitmap"));
    assertEquals("URI http://example.com/s 1000 true", opened.getStringExtra("Type") + " " + opened.getStringExtra("DisplayContents")
        + " " + opened.getLongExtra("Timestamp", 0) + " " + opened.getBooleanExtra("isFromHistory", false));

    // The row's own button on row 2 ("first") removes it at once, with no dialog.
    list.getChildAt(2).findViewById(R.id.history_func).performClick();
    idle();
    assertEquals(asList("geo:1.5,2.5", "second", "http://example.com/s"), stored());

    // Long press, select all twice; then "second" and the scan go out as CSV.
    longPress(list, 1);
    // The title reads selected over total.
    assertEquals("1/3", selectionTitle());
    selectionMenu(R.id.action_select_all);
    assertEquals("3/3", selectionTitle());
    // Select all when everything is already selected ends selection mode, so no bar remains.
    selectionMenu(R.id.action_select_all);
    assertNull(selectionTitle());
    longPress(list, 1);
    // Row 1 is "second" and row 2 is the scan, so two of three are selected.
    list.performItemClick(list.getChildAt(2), 2, 2);
    assertEquals("2/3", selectionTitle());
    selectionMenu(R.id.action_csv);
    // The shared Uri's path is read as a file: one line per selected item, newest first.
    List<String> lines = Files.readAllLines(Paths.get(sharedStream("text/comma-separated-values").getPath()));
    assertEquals(2, lines.size());
    assertTrue(lines.get(0), lines.get(0).endsWith(" , 'TEXT_TYPE' , 'second'"));
    assertTrue(lines.get(1), lines.get(1).endsWith(" , 'URI' , 'http://example.com/s'"));
    // Exporting ends selection mode.
    assertNull(selectionTitle());

    // Delete asks, then removes only the row selected now (not the ones exported before).
    longPress(list, 0);
    selectionMenu(R.id.action_delete);
    android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.msg_sure), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // Only the geo row, selected by the last long press, is gone.
    assertEquals(asList("second", "http://example.com/s"), stored());
    assertEquals(2, list.getAdapter().getCount());
  }

  @Test
  public void createdRowOpensTheCodeScreenThatShowsSharesSavesAndOffersNoAds() throws Exception {
    openCreator();
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    // As in the battery tests, a com.google.android.gms package is installed before the result ad
    // is loaded.
    shadowOf(activity.getPackageManager()).installPackage(gms);
    AdManager.getInstance().loadAd(AdPlacement.ENUM_RESULT_NATIVE);
    form(1, R.id.et_text, "made here");
    create();
    // A created row of the History page opens on the created-code screen.
    ListView list = (ListView) page(CaptureActivity.HISTORY_PAGE, HistoryFragment.class).getView().findViewById(R.id.list_view);
    // A created row opens CreatorResultActivity, where a scanned row opened ResultActivity.
    list.performItemClick(list.getChildAt(0), 0, 0);
    Intent intent = nextStarted();
    assertEquals(CreatorResultActivity.class.getName(), intent.getComponent().getClassName());
    Uri image = intent.getParcelableExtra("Bitmap");
    ActivityController<CreatorResultActivity> controller = Robolectric.buildActivity(CreatorResultActivity.class, intent).setup();
    CreatorResultActivity screen = controller.get();
    assertEquals("made here", decode(screen.findViewById(R.id.iv_qrcode)));
    // While the screen lives, the result ad loader holds a listener; destroying the controller
    // clears it, as checked below.
    assertNotNull(AdManager.getInstance().nativeAds.get(AdPlacement.ENUM_RESULT_NATIVE.placementId).listener);

    screen.findViewById(R.id.tv_qrcode_share).performClick();
    // Sharing from this screen sends the same image Uri the row opened with.
    assertEquals(image, sharedStream("image/*"));

    screen.findViewById(R.id.tv_qrcode_save).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    EditText name = (EditText) ask.findViewById(R.id.et_alert_content);
    assertEquals(activity.getString(R.string.edit_alert_title), ((TextView) ask.findViewById(R.id.tv_alert_title)).getText().toString());
    // The suggested name starts with the item's type.
    assertTrue(name.getHint().toString().startsWith("TEXT_TYPE_"));
    name.setText("my code");
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(activity.getString(R.string.toast_save_success), ShadowToast.getTextOfLatestToast());
    ContentValues saved = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
    // The typed name becomes the saved image's DISPLAY_NAME.
    assertEquals("my code", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));

    ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_no_ads, 0);
    // The no-ads menu item starts BillingActivity.
    assertEquals(BillingActivity.class.getName(), nextStarted().getComponent().getClassName());
    controller.destroy();
    assertNull(AdManager.getInstance().nativeAds.get(AdPlacement.ENUM_RESULT_NATIVE.placementId).listener);
    com.obmeren.ads.BaseAdActivity.destroyAd(AdPlacement.ENUM_RESULT_NATIVE);
  }
}
