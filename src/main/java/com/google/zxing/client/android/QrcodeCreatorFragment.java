/*
 * Lets the user pick one of nine content types from a two-page grid, fill in that type's form, and
 * turn the input into a QR code that is shown with save and share buttons. onCreateView builds the
 * type list, the pager of grids and every form. A grid click stores the chosen label in
 * selectedType and reveals that type's form. The options-menu creator item then reads the form,
 * builds a payload and passes it to createQrcode or createQrcodeFromBundle, which encode through
 * QRCodeEncoder and record history on the host CaptureActivity. Contact pickers report back
 * through onActivityResult under request codes 1001 to 1004, and the calendar form collects its
 * times through a date dialog followed by a time dialog.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.obmeren.common.utils.AppUtils;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.common.utils.pageindicator.CirclePageIndicator;
import com.obmeren.entity.TypeBean;
import com.obmeren.intent.IntentUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implements ViewPager.OnPageChangeListener only so it can register with the page indicator, and
 * its three callbacks do nothing. The host must be a CaptureActivity, because grid clicks, the
 * creator action, the history writes and the navigation icon code cast getActivity() to it.
 */
public final class QrcodeCreatorFragment extends Fragment implements ViewPager.OnPageChangeListener {
	/**
	 * Holds the view inflated in onCreateView, and every widget lookup goes through it. If the
	 * view is rebuilt, the lookups run again and replace the widget fields.
	 */
	private View rootView;
	// 类型列表
	private ScrollView typeListView;
	// 二维码生成完毕后，显示二维码以及保存和分享按钮
	private LinearLayout doneLayout;
	// 二维码的显示
	private ImageView doneImage;
	// 保存按钮
	private TextView saveButton;
	// 分享按钮
	private TextView shareButton;

	// ViewPager
	private ViewPager viewPager;
	// PageIndicator
	private CirclePageIndicator pageIndicator;
	// ViewPagerAdapter
	private ViewPagerAdapter pagerAdapter;

	// 第一页grid
	GridView firstPageGrid;
	// 第二页grid
	GridView secondPageGrid;
	// 第一页适配器
	TypeGridAdapter firstPageAdapter;
	// 第二页适配器
	TypeGridAdapter secondPageAdapter;

	// 页数
	private int pageCount;

	// Menu
	private Menu menu;
	/**
	 * True while a generated code is on screen. onPrepareOptionsMenu then hides and disables every
	 * menu item, and false shows and enables them all. showResultPage sets it, and showTypeList
	 * and each grid click clear it.
	 */
	private boolean menuHidden;

	// 二维码的bitmap
	Bitmap qrBitmap;
	// 类型
	ArrayList<TypeBean> typeBeans = new ArrayList<TypeBean>();
	// 当前选中的类型
	String selectedType;

	/**
	 * Localized type labels read from resources in onCreateView. They serve as card titles, as the
	 * value held in selectedType, as the key the creator action matches with equals, and as the
	 * prefix of saved image names. If two labels resolve to the same text, the earlier branch in
	 * onOptionsItemSelected wins.
	 */
	String weblinkText;
	String textText;
	String contactText;
	String phoneText;
	String emailText;
	String smsText;
	String wifiText;
	String geoText;
	String calendarText;

	// Page
	private ArrayList<View> pageViews = new ArrayList<View>();
	// 每页的List<TypeBean>的元素个数
	private int itemsPerPage = 6;

	/**
	 * Each type has one form layout, looked up in onCreateView. A grid click makes that layout
	 * visible and hides the type list.
	 */
	RelativeLayout weblinkLayout;
	TextView weblinkTip1;
	EditText weblinkInput;
	TextView weblinkTip2;
	/**
	 * The watcher shows this button only when the link holds two or more characters. The button is
	 * found after the watcher is added, which works because the watcher runs only on later text
	 * changes.
	 */
	private ImageView clearWeblinkButton;

	RelativeLayout textLayout;
	TextView textTip1;
	EditText textInput;
	TextView textTip2;
	private ImageView clearTextButton;

	RelativeLayout contactLayout;
	private EditText contactNameInput;
	private EditText contactPhoneInput;
	private EditText contactEmailInput;
	private ImageView contactPickButton;

	RelativeLayout phoneLayout;
	EditText phoneInput;
	private ImageView phonePickButton;

	RelativeLayout emailLayout;
	EditText emailInput;
	private ImageView emailPickButton;

	RelativeLayout smsLayout;
	EditText smsInput;
	private ImageView smsPickButton;

	RelativeLayout wifiLayout;
	EditText wifiSsidInput;
	EditText wifiPassInput;
	/**
	 * Holds the resource text of the checked security radio, not its id. The text goes straight
	 * into the T: field of the WIFI payload, and it is compared with none_text to decide whether a
	 * password is required.
	 */
	String wifiEncryption;
	private RadioGroup securityGroup;
	RadioButton wpaRadio;
	RadioButton wepRadio;
	RadioButton noneRadio;

	RelativeLayout geoLayout;
	EditText latitudeInput;
	EditText longitudeInput;

	RelativeLayout calendarLayout;
	EditText calendarTitleInput;
	EditText startTimeInput;
	EditText endTimeInput;
	EditText locationInput;

	/**
	 * Formats the picked start and end instants for display in the time boxes, in the default
	 * locale style. The calendar payload is built from separate padded fields, not from this text.
	 */
	private DateFormat dateFormat = DateFormat.getDateTimeInstance();
	/**
	 * These keep the last picked date and time, so reopening a picker starts from them, and they
	 * supply the instant shown in the time boxes. Before any pick they hold the moment the
	 * fragment object was created.
	 */
	Calendar startCalendar = Calendar.getInstance();
	Calendar endCalendar = Calendar.getInstance();

	// 联系人所有电话号码
	private ArrayList<String> phoneNumbers = new ArrayList<String>();
	// 联系人所有邮箱地址
	private ArrayList<String> emailAddresses = new ArrayList<String>();

	/**
	 * Factory that takes no arguments. All state is set up in onCreateView rather than read from
	 * an argument bundle.
	 */
	public static QrcodeCreatorFragment newInstance() {
		return new QrcodeCreatorFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call the framework would not call onCreateOptionsMenu or
		// onPrepareOptionsMenu, and the creator item that triggers encoding would never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false for attachToRoot leaves the view detached, because the fragment manager
		// adds the returned view to the container itself.
		rootView = inflater.inflate(R.layout.create_qrcode_layout, container, false);

		typeListView = (ScrollView) rootView.findViewById(R.id.sv_type_list);
		doneLayout = (LinearLayout) rootView.findViewById(R.id.linear_create_qrcode_done);
		doneImage = (ImageView) rootView.findViewById(R.id.iv_qrcode_done);
		saveButton = (TextView) rootView.findViewById(R.id.tv_qrcode_done_save);
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A failed encode leaves qrBitmap null, and in that case this button writes no
				// file and shows no toast.
				if (qrBitmap != null) {
					IntentUtils.saveImage(getActivity(), qrBitmap, selectedType + "_" + System.currentTimeMillis());
					Toast.makeText(getActivity(), getResources().getString(R.string.toast_save_success), Toast.LENGTH_SHORT).show();
				}
			}
		});

		shareButton = (TextView) rootView.findViewById(R.id.tv_qrcode_done_share);
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (qrBitmap != null) {
					// The bitmap is first written to the app cache by IntentUtils, and the result
					// of that call is handed to the share call. A null bitmap skips both steps.
					IntentUtils.shareImage(getActivity(), IntentUtils.saveBitmapToCache(getActivity(), qrBitmap));
				}
			}
		});

		// Must run after typeListView and doneLayout are found, because it only touches views that
		// are non-null. It shows the type list, hides the result and clears the navigation icon.
		// Because menu is still null here, the menu is left unchanged.
		showTypeList();

		weblinkText = getResources().getString(R.string.weblink_text);
		textText = getResources().getString(R.string.text_text);
		contactText = getResources().getString(R.string.contact_text);
		phoneText = getResources().getString(R.string.phone_number_text);
		emailText = getResources().getString(R.string.email_address_text);
		smsText = getResources().getString(R.string.sms_text);
		wifiText = getResources().getString(R.string.wifi_text);
		geoText = getResources().getString(R.string.geo_text);
		calendarText = getResources().getString(R.string.calender_text);

		// typeBeans and pageViews are fields, and onCreateView can run again on the same fragment
		// when its view is rebuilt. Clearing them first prevents duplicate cards and pages, and
		// selectedType is reset to the link type at the same time.
		typeBeans.clear();
		selectedType = weblinkText;
		// The order of these adds must match the click handlers. First-page positions 0 to 5 are
		// link, text, contact, phone, email and SMS, and second-page positions 0 to 2 are WiFi,
		// location and calendar.
		typeBeans.add(new TypeBean(weblinkText, R.drawable.ic_weblink_whaite, true, "URI"));
		typeBeans.add(new TypeBean(textText, R.drawable.ic_text_whaite, false, "TEXT_TYPE"));
		typeBeans.add(new TypeBean(contactText, R.drawable.ic_vcard_whaite, false, "CONTACT_TYPE"));
		typeBeans.add(new TypeBean(phoneText, R.drawable.ic_photo_whaite, false, "PHONE_TYPE"));
		typeBeans.add(new TypeBean(emailText, R.drawable.ic_email_whaite, false, "EMAIL_TYPE"));
		typeBeans.add(new TypeBean(smsText, R.drawable.ic_sms_white, false, "SMS_TYPE"));
		typeBeans.add(new TypeBean(wifiText, R.drawable.ic_wifi_white, false, "TEXT_TYPE"));
		typeBeans.add(new TypeBean(geoText, R.drawable.ic_geo_white, false, "TEXT_TYPE"));
		typeBeans.add(new TypeBean(calendarText, R.drawable.ic_calender_white, false, "TEXT_TYPE"));

		// 计算最终页数
		pageCount = (int) Math.ceil(typeBeans.size() * 1.0 / itemsPerPage);

		// With nine beans at six per page, pageCount is ceil(9 / 6.0) = ceil(1.5) = 2, which
		// matches the two grids built here.
		firstPageGrid = (GridView) View.inflate(getActivity(), R.layout.create_qrcode_grid, null);
		secondPageGrid = (GridView) View.inflate(getActivity(), R.layout.create_qrcode_grid, null);
		// Each adapter receives the whole list together with its page index and the page size. The
		// click handlers treat positions as indexes within each page's own grid.
		firstPageAdapter = new TypeGridAdapter(getActivity(), typeBeans, 0, itemsPerPage);
		secondPageAdapter = new TypeGridAdapter(getActivity(), typeBeans, 1, itemsPerPage);
		firstPageGrid.setAdapter(firstPageAdapter);
		secondPageGrid.setAdapter(secondPageAdapter);
		// Each branch hides the type list, reveals one form, and stores that form's label. It then
		// marks the clicked cell on this page, clears the mark on the other page with -1, and
		// re-shows the menu by calling onPrepareOptionsMenu with the saved menu. Positions above 5
		// do nothing.
		firstPageGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					((CaptureActivity)getActivity()).prepareCreate();
					typeListView.setVisibility(View.GONE);
					weblinkLayout.setVisibility(View.VISIBLE);
					selectedType = weblinkText;
					firstPageAdapter.setSelectedPosition(position);
					firstPageAdapter.notifyDataSetChanged();
					secondPageAdapter.setSelectedPosition(-1);
					secondPageAdapter.notifyDataSetChanged();
					menuHidden = false;
					onPrepareOptionsMenu(menu);
				} else if (position == 1) {
					((CaptureActivity)getActivity()).prepareCreate();
					typeListView.setVisibility(View.GONE);
					textLayout.setVisibility(View.VISIBLE);
					selectedType = textText;
					firstPageAdapter.setSelectedPosition(position);
					firstPageAdapter.notifyDataSetChanged();
					secondPageAdapter.setSelectedPosition(-1);
					secondPageAdapter.notifyDataSetChanged();
					menuHidden = false;
					onPrepareOptionsMenu(menu);
				} else if (position == 2) {
					((CaptureActivity)getActivity()).prepareCreate();
					typeListView.setVisibility(View.GONE);
					contactLayout.setVisibility(View.VISIBLE);
					selectedType = contactText;
					firstPageAdapter.setSelectedPosition(position);
					firstPageAdapter.notifyDataSetChanged();
					secondPageAdapter.setSelectedPosition(-1);
					secondPageAdapter.notifyDataSetChanged();
					menuHidden = false;
					onPrepareOptionsMenu(menu);
				} else if (position == 3) {
					((CaptureActivity)getActivity()).prepareCreate();
					typeListView.setVisibility(View.GONE);
					phoneLayout.setVisibility(View.VISIBLE);
					selectedType = phoneText;
					firstPageAdapter.setSelectedPosition(position);
					firstPageAdapter.notifyDataSetChanged();
					secondPageAdapter.setSelectedPosition(-1);
					secondPageAdapter.notifyDataSetChanged();
					menuHidden = false;
					onPrepareOptionsMenu(menu);
				} else if (position == 4) {
					((CaptureActivity)getActivity()).prepareCreate();
					typeListView.setVisibility(View.GONE);
					emailLayout.setVisibility(View.VISIBLE);
					selectedType = emailText;
					firstPageAdapter.setSelectedPosition(position);
					firstPageAdapter.notifyDataSetChanged();
					secondPageAdapter.setSelectedPosition(-1);
					secondPageAdapter.notifyDataSetChanged();
					menuHidden = false;
					onPrepareOptionsMenu(menu);
				} else if (position == 5) {
					((CaptureActivity)getActivity()).prepareCreate();
					typeListView.setVisibility(View.GONE);
					smsLayout.setVisibility(View.VISIBLE);
					selectedType = smsText;
					firstPageAdapter.setSelectedPosition(position);
					firstPageAdapter.notifyDataSetChanged();
					secondPageAdapter.setSelectedPosition(-1);
					secondPageAdapter.notifyDataSetChanged();
					menuHidden = false;
					onPrepareOptionsMenu(menu);
				}
			}
		});
		// Same steps as the first page, except that this page's cell is marked and the first
		// page's mark is cleared. Positions 0 to 2 correspond to the seventh, eighth and ninth
		// beans.
		secondPageGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					((CaptureActivity)getActivity()).prepareCreate();
					typeListView.setVisibility(View.GONE);
					wifiLayout.setVisibility(View.VISIBLE);
					selectedType = wifiText;
					firstPageAdapter.setSelectedPosition(-1);
					firstPageAdapter.notifyDataSetChanged();
					secondPageAdapter.setSelectedPosition(position);
					secondPageAdapter.notifyDataSetChanged();
					menuHidden = false;
					onPrepareOptionsMenu(menu);
				} else if (position == 1) {
					((CaptureActivity)getActivity()).prepareCreate();
					typeListView.setVisibility(View.GONE);
					geoLayout.setVisibility(View.VISIBLE);
					selectedType = geoText;
					firstPageAdapter.setSelectedPosition(-1);
					firstPageAdapter.notifyDataSetChanged();
					secondPageAdapter.setSelectedPosition(position);
					secondPageAdapter.notifyDataSetChanged();
					menuHidden = false;
					onPrepareOptionsMenu(menu);
				} else if (position == 2) {
					((CaptureActivity)getActivity()).prepareCreate();
					typeListView.setVisibility(View.GONE);
					calendarLayout.setVisibility(View.VISIBLE);
					selectedType = calendarText;
					firstPageAdapter.setSelectedPosition(-1);
					firstPageAdapter.notifyDataSetChanged();
					secondPageAdapter.setSelectedPosition(position);
					secondPageAdapter.notifyDataSetChanged();
					menuHidden = false;
					onPrepareOptionsMenu(menu);
				}
			}
		});
		// This list is also cleared when the view is rebuilt. The pager shows the grids in the
		// order they are added here.
		pageViews.clear();
		pageViews.add(firstPageGrid);
		pageViews.add(secondPageGrid);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		pagerAdapter = new ViewPagerAdapter(pageViews);
		viewPager.setAdapter(pagerAdapter);

		// The indicator is bound to the pager and receives this fragment as its page listener,
		// whose callbacks are empty.
		pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circle_page_indicator);
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setOnPageChangeListener(this);

		// A single 12 dip span is shared by every hint below, so hints render smaller than typed
		// text. The true flag makes the size dip rather than pixels.
		AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(12, true);

		weblinkLayout = (RelativeLayout) rootView.findViewById(R.id.relative_weblink_layout);
		weblinkTip1 = (TextView) rootView.findViewById(R.id.tv_weblink_tip1);
		weblinkInput = (EditText) rootView.findViewById(R.id.et_weblink);
		weblinkTip2 = (TextView) rootView.findViewById(R.id.tv_weblink_tip2);
		// The counter tip starts at zero. The watcher below replaces it with the current length on
		// every change, so "abc" shows 3.
		weblinkTip2.setText(getActivity().getResources().getString(R.string.create_weblink_tip2, 0 + ""));
		weblinkInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button needs at least two characters: "a" leaves it hidden and "ab"
				// shows it. INVISIBLE keeps the button's space in the layout.
				if (!TextUtils.isEmpty(s) && s.length()>1) {
					clearWeblinkButton.setVisibility(View.VISIBLE);
				} else {
					clearWeblinkButton.setVisibility(View.INVISIBLE);
				}
				weblinkTip2.setText(getActivity().getResources().getString(R.string.create_weblink_tip2, s.length() + ""));
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		clearWeblinkButton = (ImageView) rootView.findViewById(R.id.iv_clear_weblink);
		clearWeblinkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher, which hides the button and resets the
				// counter to 0. Focus then returns to the box.
				weblinkInput.setText("");
				weblinkInput.requestFocus();
			}
		});
		SpannableString spannedWeblinkHint = new SpannableString(getResources().getString(
				R.string.create_weblink_note));
		spannedWeblinkHint.setSpan(textSizeSpan, 0, spannedWeblinkHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		weblinkInput.setHint(spannedWeblinkHint);

		textLayout = (RelativeLayout) rootView.findViewById(R.id.relative_text_layout);
		textTip1 = (TextView) rootView.findViewById(R.id.tv_text_tip1);
		textInput = (EditText) rootView.findViewById(R.id.et_text);
		textTip2 = (TextView) rootView.findViewById(R.id.tv_text_tip2);
		// The text form reuses the weblink counter string, so both forms format the length in the
		// same way.
		textTip2.setText(getActivity().getResources().getString(R.string.create_weblink_tip2, 0 + ""));
		textInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(s) && s.length()>1) {
					clearTextButton.setVisibility(View.VISIBLE);
				} else {
					clearTextButton.setVisibility(View.INVISIBLE);
				}
				textTip2.setText(getActivity().getResources().getString(R.string.create_weblink_tip2, s.length() + ""));
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		clearTextButton = (ImageView) rootView.findViewById(R.id.iv_clear_text);
		clearTextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				textInput.setText("");
				textInput.requestFocus();
			}
		});
		SpannableString spannedTextHint = new SpannableString(getResources().getString(
				R.string.create_text_note));
		spannedTextHint.setSpan(textSizeSpan, 0, spannedTextHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textInput.setHint(spannedTextHint);

		contactLayout = (RelativeLayout) rootView.findViewById(R.id.relative_contact_layout);
		contactNameInput = (EditText) rootView.findViewById(R.id.et_contact_name);
		contactPhoneInput = (EditText) rootView.findViewById(R.id.et_contact_num);
		contactEmailInput = (EditText) rootView.findViewById(R.id.et_contact_email);
		SpannableString spannedContactNameHint = new SpannableString(getResources().getString(
				R.string.create_contact_note_name));
		spannedContactNameHint.setSpan(textSizeSpan, 0, spannedContactNameHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		contactNameInput.setHint(spannedContactNameHint);
		SpannableString spannedContactNumHint = new SpannableString(getResources().getString(
				R.string.create_contact_note_num));
		spannedContactNumHint.setSpan(textSizeSpan, 0, spannedContactNumHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		contactPhoneInput.setHint(spannedContactNumHint);
		SpannableString spannedContactEmailHint = new SpannableString(getResources().getString(
				R.string.create_contact_note_email));
		spannedContactEmailHint.setSpan(textSizeSpan, 0, spannedContactEmailHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		contactEmailInput.setHint(spannedContactEmailHint);
		contactPickButton = (ImageView) rootView.findViewById(R.id.iv_contact_pick);
		contactPickButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// All four pick buttons open the same contact list. onActivityResult tells the
				// forms apart only by request code: 1001 phone, 1002 contact card, 1003 email and
				// 1004 SMS.
				startActivityForResult(intent, 1002);
			}
		});

		phoneLayout = (RelativeLayout) rootView.findViewById(R.id.relative_phone_num_layout);
		phoneInput = (EditText) rootView.findViewById(R.id.et_phone_num);
		phonePickButton = (ImageView) rootView.findViewById(R.id.iv_phone_num_pick);
		phonePickButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, 1001);
			}
		});

		emailLayout = (RelativeLayout) rootView.findViewById(R.id.relative_email_layout);
		emailInput = (EditText) rootView.findViewById(R.id.et_email);
		emailPickButton = (ImageView) rootView.findViewById(R.id.iv_email_pick);
		emailPickButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, 1003);
			}
		});

		smsLayout = (RelativeLayout) rootView.findViewById(R.id.relative_sms_layout);
		smsInput = (EditText) rootView.findViewById(R.id.et_sms);
		smsPickButton = (ImageView) rootView.findViewById(R.id.iv_sms_pick);
		smsPickButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, 1004);
			}
		});

		wifiLayout = (RelativeLayout) rootView.findViewById(R.id.relative_wifi_layout);
		wifiSsidInput = (EditText) rootView.findViewById(R.id.et_wifi_ssid);
		wifiPassInput = (EditText) rootView.findViewById(R.id.et_wifi_pass);
		securityGroup = (RadioGroup) rootView.findViewById(R.id.rg_group);
		wpaRadio = (RadioButton) rootView.findViewById(R.id.tv_wifi_wpa);
		wepRadio = (RadioButton) rootView.findViewById(R.id.tv_wifi_web);
		noneRadio = (RadioButton) rootView.findViewById(R.id.tv_wifi_none);
		// The WPA radio is checked before the listener is attached, so this line sets
		// wifiEncryption by hand to match it. Later radio changes come through the listener.
		wifiEncryption = getActivity().getResources().getString(R.string.wpa_text);
		wpaRadio.setChecked(true);
		securityGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id that matches none of the three radios falls to default and keeps the
				// previous text.
				switch (checkedId) {
				case R.id.tv_wifi_wpa:
					wifiEncryption = getActivity().getResources().getString(R.string.wpa_text);
					break;
				case R.id.tv_wifi_web:
					wifiEncryption = getActivity().getResources().getString(R.string.web_text);
					break;
				case R.id.tv_wifi_none:
					wifiEncryption = getActivity().getResources().getString(R.string.none_text);
					break;

				default:
					break;
				}
			}
		});

		geoLayout = (RelativeLayout) rootView.findViewById(R.id.relative_geo_layout);
		latitudeInput = (EditText) rootView.findViewById(R.id.et_geo_latitude);
		longitudeInput = (EditText) rootView.findViewById(R.id.et_geo_longitude);

		calendarLayout = (RelativeLayout) rootView.findViewById(R.id.relative_calender_layout);
		calendarTitleInput = (EditText) rootView.findViewById(R.id.et_calender_title);
		startTimeInput = (EditText) rootView.findViewById(R.id.et_calender_start_time);
		endTimeInput = (EditText) rootView.findViewById(R.id.et_calender_end_time);
		locationInput = (EditText) rootView.findViewById(R.id.et_calender_location);
		// Both calendars run in the device zone, as do the time boxes and the event's local times.
		startCalendar.setTimeZone(TimeZone.getDefault());
		endCalendar.setTimeZone(TimeZone.getDefault());
		// Tapping the box opens a date dialog seeded from startCalendar. Its listener then opens
		// the time dialog, so one tap collects both the date and the time.
		startTimeInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatePickerDialog(getActivity(), startDateListener, startCalendar.get(Calendar.YEAR),
						startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		endTimeInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatePickerDialog(getActivity(), endDateListener, endCalendar.get(Calendar.YEAR),
						endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each case acts only on RESULT_OK, so a cancelled pick changes nothing. Each case reads the
	 * picked contact's _ID from the returned URI, then queries the phone or email table for rows
	 * with that contact id.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> numbers = new ArrayList<String>();
				ContentResolver cr = getActivity().getContentResolver();
				Uri uri = data.getData();
				// The returned URI names one contact. managedQuery ties this cursor to the
				// activity, and the first row supplies the _ID.
				Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);
				cursor.moveToFirst();
				String contactId = cursor
						.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				// The id is concatenated into the selection text. For example, contact 42 gives
				// "contact_id = 42".
				Cursor phone = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId,
						null, null);
				if (phone != null) {
					String phoneNum = "";
					numbers.clear();
					while (phone.moveToNext()) {
						phoneNum = phone.getString(phone.getColumnIndex(Phone.NUMBER));
						numbers.add(phoneNum);
					}
					phone.close();

					// With no numbers, a toast is shown and the method returns early. With several
					// numbers, a chooser fills phoneInput. With exactly one, it is written
					// straight into the box.
					if (numbers.size() == 0) {
						Toast.makeText(getActivity(), getActivity().getResources()
								.getString(R.string.contact_info_incorrect_tips), Toast.LENGTH_SHORT).show();
						return;
					} else if (numbers.size() > 1) {// 弹出对话框供用户选择所需号码
						showNumberChooser(numbers, 1001);
					} else {
						if (phoneInput != null) {
							phoneInput.setText(numbers.get(0));
						}
					}
				}
			}
			break;
		// This case fills the shared phoneNumbers and emailAddresses fields, then writes them into
		// the contact form. The creator action later re-reads the box text, not these lists.
		case 1002:
			if (resultCode == Activity.RESULT_OK) {
				ContentResolver cr = getActivity().getContentResolver();
				Uri uri = data.getData();
				Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);
				cursor.moveToFirst();
				// The display name can be empty. An empty name alone does not stop the form from
				// being filled if a number or an email exists.
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String contactId = cursor
						.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor phone = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId,
						null, null);
				if (phone != null) {
					String phoneNum = "";
					phoneNumbers.clear();
					while (phone.moveToNext()) {
						phoneNum = phone.getString(phone.getColumnIndex(Phone.NUMBER));
						phoneNumbers.add(phoneNum);
					}
					phone.close();
				}

				Cursor emailCursor = getActivity().getContentResolver().query(Email.CONTENT_URI, null,
						Email.CONTACT_ID + '=' + contactId, null, null);
				if (emailCursor != null) {
					String emailAddress = "";
					emailAddresses.clear();
					while (emailCursor.moveToNext()) {
						emailAddress = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
						emailAddresses.add(emailAddress);
					}
					emailCursor.close();
				}

				// A toast is shown, and the form is left untouched, only when the contact has no
				// name, no number and no email.
				if (TextUtils.isEmpty(name) && phoneNumbers.size() == 0 && emailAddresses.size() == 0) {
					Toast.makeText(getActivity(), getActivity().getResources()
							.getString(R.string.contact_info_incorrect_tips), Toast.LENGTH_SHORT).show();
				} else {
					contactNameInput.setText("");
					if (!TextUtils.isEmpty(name)) {
						contactNameInput.setText(name);
					}

					contactPhoneInput.setText("");
					if (phoneNumbers.size() != 0) {
						if (phoneNumbers.size() == 1) {
							contactPhoneInput.setText(phoneNumbers.get(0));
						} else {
							// With several values, each is appended followed by a comma, so 123
							// and 456 become "123,456,". split(",") in the creator action drops
							// the trailing empty piece and reads the text back as two numbers.
							for (int i = 0; i < phoneNumbers.size(); i++) {
								contactPhoneInput.append(phoneNumbers.get(i) + ",");
							}
						}
					}

					contactEmailInput.setText("");
					if (emailAddresses.size() != 0) {
						if (emailAddresses.size() == 1) {
							contactEmailInput.setText(emailAddresses.get(0));
						} else {
							for (int i = 0; i < emailAddresses.size(); i++) {
								contactEmailInput.append(emailAddresses.get(i) + ",");
							}
						}
					}
				}
			}
			break;
		case 1003:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> emails = new ArrayList<String>();
				Uri uri = data.getData();
				// Works like 1001 but reads Email.DATA rows and writes to emailInput, with the
				// chooser used when there are several addresses.
				Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);
				cursor.moveToFirst();
				String contactId = cursor
						.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor emailCursor = getActivity().getContentResolver().query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + '=' + contactId,
						null, null);
				if (emailCursor != null) {
					String emailAdrs = "";
					while (emailCursor.moveToNext()) {
						emailAdrs = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
						emails.add(emailAdrs);
					}
					emailCursor.close();
					// An empty result shows a toast and returns. Several addresses open the
					// chooser with code 1003, and a single address is written straight into
					// emailInput.
					if (emails.size() == 0) {
						Toast.makeText(getActivity(), getActivity().getResources()
								.getString(R.string.contact_info_incorrect_tips), Toast.LENGTH_SHORT).show();
						return;
					} else if (emails.size() > 1) {// 弹出对话框供用户选择所需邮箱
						showNumberChooser(emails, 1003);
					} else {
						if (emailInput != null) {
							emailInput.setText(emails.get(0));
						}
					}
				}
			}
			break;
		// Same flow as 1001, but the result goes to smsInput, and the chooser receives code 1004
		// so that its tap fills the SMS box.
		case 1004:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> smsPhones = new ArrayList<String>();
				ContentResolver cr = getActivity().getContentResolver();
				Uri uri = data.getData();
				Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);
				cursor.moveToFirst();
				String contactId = cursor
						.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor phone = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId,
						null, null);
				if (phone != null) {
					String phoneNum = "";
					smsPhones.clear();
					while (phone.moveToNext()) {
						phoneNum = phone.getString(phone.getColumnIndex(Phone.NUMBER));
						smsPhones.add(phoneNum);
					}
					phone.close();

					if (smsPhones.size() == 0) {
						Toast.makeText(getActivity(), getActivity().getResources()
								.getString(R.string.contact_info_incorrect_tips), Toast.LENGTH_SHORT).show();
						return;
					} else if (smsPhones.size() > 1) {// 弹出对话框供用户选择所需号码
						showNumberChooser(smsPhones, 1004);
					} else {
						if (smsInput != null) {
							smsInput.setText(smsPhones.get(0));
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_create, menu);

		// Removes the main item from the inflated menu, so the menu this fragment shows holds the
		// remaining menu_create items, including creator.
		menu.removeItem(R.id.main);
	}

	/**
	 * This class also calls the method directly with the saved menu, so the method stores whatever
	 * menu it receives. A null menu, before the framework has created one, leads to no item
	 * changes.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		this.menu = menu;
		if (this.menu != null) {
			if (!menuHidden) {
				for (int i = 0; i < this.menu.size(); i++) {
					this.menu.getItem(i).setVisible(true);
					this.menu.getItem(i).setEnabled(true);
				}
			} else {
				for (int i = 0; i < this.menu.size(); i++) {
					this.menu.getItem(i).setVisible(false);
					this.menu.getItem(i).setEnabled(false);
				}
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the creator item is handled here. It reads the form for selectedType, encodes it, and
	 * switches to the result page on success or shows the empty-input toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.creator:
			// Returns true for the creator item even when nothing is encoded, for example when a
			// required field is empty and only a toast is shown.
			if (!TextUtils.isEmpty(selectedType)) {
				if (getActivity() != null) {
					((CaptureActivity) getActivity()).prepareCreate();
				}
				if (selectedType.equals(weblinkText)) {
					String weblink = weblinkInput.getText().toString();
					if (!TextUtils.isEmpty(weblink)) {
						if (!weblink.startsWith("http://") && !weblink.startsWith("https://")) {
							weblink = "http://" + weblink;
						}
						// The first argument chooses the encoder type and the second the history
						// label. A link is therefore encoded as TEXT_TYPE but recorded in history
						// as URI.
						qrBitmap = createQrcode("TEXT_TYPE", "URI", weblink);
						showQrcode(qrBitmap);
						showResultPage();
					} else {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.create_null_toast), Toast.LENGTH_SHORT).show();
					}
				} else if (selectedType.equals(textText)) {
					String text = textInput.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						qrBitmap = createQrcode("TEXT_TYPE", "TEXT_TYPE", text);
						showQrcode(qrBitmap);
						showResultPage();
					} else {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.create_null_toast), Toast.LENGTH_SHORT).show();
					}
				} else if (selectedType.equals(phoneText)) {
					String phoneNumber = phoneInput.getText().toString();
					if (!TextUtils.isEmpty(phoneNumber)) {
						qrBitmap = createQrcode("PHONE_TYPE", "PHONE_TYPE", phoneNumber);
						showQrcode(qrBitmap);
						showResultPage();
					} else {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.create_null_toast), Toast.LENGTH_SHORT).show();
					}
				} else if (selectedType.equals(contactText)) {
					String name = contactNameInput.getText().toString();
					String phone = contactPhoneInput.getText().toString();
					String email = contactEmailInput.getText().toString();
					// The contact is accepted when any one of name, phone or email is filled in,
					// and each empty field is simply left out of the bundle.
					if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(phone)
							|| !TextUtils.isEmpty(email)) {
						Bundle bundle = new Bundle();
						if (!TextUtils.isEmpty(name)) {
							bundle.putString(ContactsContract.Intents.Insert.NAME, name);
						}
						// The numbers are read back from the phone box, typed or filled by a contact
						// pick (request 1002) as "n1,n2,", and at most three go into the bundle:
						// PHONE, SECONDARY_PHONE and TERTIARY_PHONE. createQrcodeFromBundle stores
						// the same numbers in the history, so an empty box leaves none of a pick's.
						phoneNumbers = new ArrayList<String>(Arrays.asList(phone.split(",")));
						// An empty box still leaves phoneNumbers holding one empty string, because
						// "".split(",") gives [""]. This check keeps that empty string out of the
						// bundle.
						if (!TextUtils.isEmpty(phone)) {
							if (phoneNumbers.size() == 1) {
								bundle.putString(ContactsContract.Intents.Insert.PHONE,
										phoneNumbers.get(0));
							} else if (phoneNumbers.size() == 2) {
								bundle.putString(ContactsContract.Intents.Insert.PHONE,
										phoneNumbers.get(0));
								bundle.putString(ContactsContract.Intents.Insert.SECONDARY_PHONE,
										phoneNumbers.get(1));
							} else if (phoneNumbers.size() > 2) {
								bundle.putString(ContactsContract.Intents.Insert.PHONE,
										phoneNumbers.get(0));
								bundle.putString(ContactsContract.Intents.Insert.SECONDARY_PHONE,
										phoneNumbers.get(1));
								bundle.putString(ContactsContract.Intents.Insert.TERTIARY_PHONE,
										phoneNumbers.get(2));
							}
						}
						// The addresses are read back the same way, "a,b," from a contact pick, and
						// at most three go in: EMAIL, SECONDARY_EMAIL and TERTIARY_EMAIL.
						emailAddresses = new ArrayList<String>(Arrays.asList(email.split(",")));
						// As with phones, "a,b," splits into two addresses. An empty box leaves a
						// single empty string, which this check keeps out of the bundle.
						if (!TextUtils.isEmpty(email)) {
							String[] emailKeys = {ContactsContract.Intents.Insert.EMAIL,
									ContactsContract.Intents.Insert.SECONDARY_EMAIL,
									ContactsContract.Intents.Insert.TERTIARY_EMAIL};
							// The loop stops at three keys or at the list length, whichever is
							// smaller. For example, "a,b," fills EMAIL and SECONDARY_EMAIL only.
							for (int i = 0; i < emailKeys.length && i < emailAddresses.size(); i++) {
								bundle.putString(emailKeys[i], emailAddresses.get(i));
							}
						}
						// Must follow the two reassignments above, because createQrcodeFromBundle
						// reads phoneNumbers and emailAddresses from the fields to build the
						// history entry.
						qrBitmap = createQrcodeFromBundle("CONTACT_TYPE", bundle);
						showQrcode(qrBitmap);
						showResultPage();
					} else {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.create_null_toast), Toast.LENGTH_SHORT).show();
					}
				} else if (selectedType.equals(emailText)) {
					String email = emailInput.getText().toString();
					if (!TextUtils.isEmpty(email)) {
						qrBitmap = createQrcode("EMAIL_TYPE", "EMAIL_TYPE", email);
						showQrcode(qrBitmap);
						showResultPage();
					} else {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.create_null_toast), Toast.LENGTH_SHORT).show();
					}
				} else if (selectedType.equals(smsText)) {
					String smsNumber = smsInput.getText().toString();
					if (!TextUtils.isEmpty(smsNumber)) {
						qrBitmap = createQrcode("SMS_TYPE", "SMS_TYPE", smsNumber);
						showQrcode(qrBitmap);
						showResultPage();
					} else {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.create_null_toast), Toast.LENGTH_SHORT).show();
					}
				} else if (selectedType.equals(wifiText)) {
					String wifiSsid = wifiSsidInput.getText().toString();
					String wifiPass = wifiPassInput.getText().toString();
					// The SSID is required, and the password too unless the "none" radio is
					// checked. The payload is "WIFI:T:<type>;S:<ssid>;P:<pass>;;", where <type> is
					// the resource string for the checked radio.
					if (!TextUtils.isEmpty(wifiSsid) && (!TextUtils.isEmpty(wifiPass)
							|| wifiEncryption.equals(getString(R.string.none_text)))) {
						// With SSID home, password pw and WPA checked, the payload is "WIFI:T:"
						// plus the wpa_text string plus ";S:home;P:pw;;". With none checked and no
						// password, it ends in "P:;;".
						qrBitmap = createQrcode("TEXT_TYPE", "WIFI", "WIFI:" + "T:" + wifiEncryption
								+ ";" + "S:" + wifiSsid + ";" + "P:" + wifiPass + ";;");
						showQrcode(qrBitmap);
						showResultPage();
					} else {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.create_null_toast), Toast.LENGTH_SHORT).show();
					}
				} else if (selectedType.equals(geoText)) {
					String latitude = latitudeInput.getText().toString();
					String longitude = longitudeInput.getText().toString();
					if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
						// The values go in unchecked, so 1.5 and 2.5 give "geo:1.5,2.5". No range
						// or number format is enforced.
						qrBitmap = createQrcode("TEXT_TYPE", "GEO", "geo:" + latitude + "," + longitude);
						showQrcode(qrBitmap);
						showResultPage();
					} else {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.create_null_toast), Toast.LENGTH_SHORT).show();
					}
				} else if (selectedType.equals(calendarText)) {
					String title = calendarTitleInput.getText().toString();
					String start = startTimeInput.getText().toString();
					String end = endTimeInput.getText().toString();
					String location = locationInput.getText().toString();
					// All four fields are required, and the start and end boxes count as filled
					// once their time listeners have written text into them.
					if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(start)
							&& !TextUtils.isEmpty(end) && !TextUtils.isEmpty(location)) {
						// The event is built as newline-separated lines: BEGIN, SUMMARY, DTSTART,
						// DTEND, LOCATION and END, with no line after END:VEVENT.
						String calendar = "BEGIN:" + "VEVENT\n" + "SUMMARY:" + title + "\n";
						// The timestamp is built from the padded string fields, not from the text
						// in startTimeInput. Its shape is yyyyMMdd, then "T", then HHmm, then
						// "00", with no "Z": the picked wall time is local time.
						calendar += "DTSTART:" + startYear + startMonth + startDay + "T" + startHour
								+ startMinute + "00" + "\n";
						// DTEND uses the same yyyyMMdd, "T", HHmm, "00" layout as DTSTART, taken
						// from the end fields set by the end pickers.
						calendar += "DTEND:" + endYear + endMonth + endDay + "T" + endHour + endMinute
								+ "00\n";

						calendar += "LOCATION:" + location + "\n";
						calendar += "END:VEVENT";
						qrBitmap = createQrcode("TEXT_TYPE", "CALENDAR", calendar);
						showQrcode(qrBitmap);
						showResultPage();
					} else {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.create_null_toast), Toast.LENGTH_SHORT).show();
					}
				}
				// A type label that matches none of the branches still returns true and does
				// nothing.
				return true;
			} else {
				return true;
			}
		}
		// Items other than creator go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Required by ViewPager.OnPageChangeListener. Page changes need no action here, because the
	 * indicator tracks the pager by itself.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Must run after showQrcode. updateNavigationIcon decides through isQrcodeShowing, which reads
	 * the visibilities that showQrcode sets.
	 */
	private void showResultPage() {
		menuHidden = true;
		onPrepareOptionsMenu(menu);
		updateNavigationIcon();
	}

	/**
	 * Encodes one text payload. keyType goes into ENCODE_TYPE for the encoder, while type is only
	 * the history label. Returns the bitmap, or null when encoding yields nothing or throws
	 * WriterException.
	 */
	private Bitmap createQrcode(String keyType, String type, String data) {
		EventLogger.logEvent(getActivity(), "create_right");
		Intent intent = new Intent();
		intent.setAction(QRCodeEncoder.ACTION_ENCODE);
		// The encoder receives format, type and data as extras on an ACTION_ENCODE intent, rather
		// than as constructor arguments.
		intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
		intent.putExtra("ENCODE_TYPE", keyType);
		intent.putExtra("ENCODE_DATA", data);

		Bitmap qrcode = null;
		try {
			QRCodeEncoder encoder = new QRCodeEncoder(getActivity(), intent, 500, false);
			qrcode = encoder.encodeAsBitmap();
			// On success, a history entry is written and today's create count in the default
			// preferences is increased. A null bitmap logs create_fail instead.
			if (qrcode != null) {
				if (getActivity() != null) {
					// The entry stores the label, the current time, null for the three contact
					// fields, the bitmap and the raw payload text.
					if (((CaptureActivity) getActivity()).historyManager != null) {
						((CaptureActivity) getActivity()).historyManager.addCreateHistory(type, System.currentTimeMillis(),
								null, null, null, qrcode, data);
					}
				}

				// 统计生成次数
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				// Only successful encodes are counted.
				AppUtils.countToday(preferences, "pref_statistics_create");
			} else {
				EventLogger.logEvent(getActivity(), "create_fail");
			}
		} catch (WriterException e) {
			// The exception is only printed, and the method returns null. showQrcode then shows an
			// empty image, and save and share do nothing.
			e.printStackTrace();
		}
		return qrcode;
	}

	/**
	 * Passes the whole Bundle as ENCODE_DATA, with type as both encoder type and history label.
	 * Unlike createQrcode, this method logs no event and does not increase the daily count. On
	 * success the history entry holds name, phones and emails, with null raw data.
	 */
	private Bitmap createQrcodeFromBundle(String type, Bundle data) {
		Intent intent = new Intent();
		intent.setAction(QRCodeEncoder.ACTION_ENCODE);
		intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
		intent.putExtra("ENCODE_TYPE", type);
		intent.putExtra("ENCODE_DATA", data);

		Bitmap qrcode = null;
		try {
			QRCodeEncoder encoder = new QRCodeEncoder(getActivity(), intent, 500, false);
			qrcode = encoder.encodeAsBitmap();
			if (qrcode != null) {
				if (getActivity() != null) {
					if (((CaptureActivity) getActivity()).historyManager != null) {
						String contactName = data.getString(ContactsContract.Intents.Insert.NAME);
						// Up to three emails are joined with "|", so ["a","b","c","d"] gives
						// "a|b|c". The field must already hold the list that the creator action
						// split from the box.
						String contactEmail = TextUtils.join("|", emailAddresses.subList(0, Math.min(3, emailAddresses.size())));
						StringBuilder contactPhone = new StringBuilder();
						// Phones are joined the same way, up to three: one number stays as it is,
						// and "1","2","3","4" gives "1|2|3".
						if (phoneNumbers != null) {
							if (phoneNumbers.size() == 1) {
								contactPhone.append(phoneNumbers.get(0));
							} else if (phoneNumbers.size() == 2) {
								contactPhone.append(phoneNumbers.get(0)).append("|").append(phoneNumbers.get(1));
							} else if (phoneNumbers.size() > 2) {
								contactPhone.append(phoneNumbers.get(0)).append("|").append(phoneNumbers.get(1)).append("|").append(phoneNumbers.get(2));
							}
						}
						
						((CaptureActivity) getActivity()).historyManager.addCreateHistory(type, System.currentTimeMillis(),
								contactName, contactPhone.toString(), contactEmail, qrcode, null);
					}
				}
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return qrcode;
	}

	/**
	 * Sets the visibilities before updateNavigationIcon so that it sees the list state and removes
	 * the back icon. It then shows and enables the menu items again.
	 */
	void showTypeList() {
		if (typeListView != null) {
			typeListView.setVisibility(View.VISIBLE);
		}
		if (doneLayout != null) {
			doneLayout.setVisibility(View.GONE);
		}
		updateNavigationIcon();
		menuHidden = false;
		onPrepareOptionsMenu(menu);
	}

	/**
	 * Swaps the type list for the result layout and puts the bitmap, which may be null, into the
	 * image. It then broadcasts CREATE_QRCODE_ACTION with no extras.
	 */
	private void showQrcode(Bitmap qrcode) {
		if (typeListView != null) {
			typeListView.setVisibility(View.GONE);
		}
		if (doneLayout != null) {
			doneLayout.setVisibility(View.VISIBLE);
		}
		if (doneImage != null) {
			doneImage.setImageBitmap(qrcode);
		}

		Intent intent = new Intent("CREATE_QRCODE_ACTION");
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Returns true only when the list is GONE and the result layout is VISIBLE. Any other
	 * combination, or a null list, gives false.
	 */
	public boolean isQrcodeShowing() {
		if (typeListView != null && typeListView.getVisibility() == View.VISIBLE
				&& doneLayout.getVisibility() == View.GONE) {
			return false;

		} else if (typeListView != null && typeListView.getVisibility() == View.GONE
				&& doneLayout.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	/**
	 * A showing result gets the return icon, and otherwise the icon is set to null, which removes
	 * it. Nothing happens when the fragment is detached or the toolbar is null.
	 */
	private void updateNavigationIcon() {
		if (isQrcodeShowing()) {
			if (getActivity() != null) {
				if (((CaptureActivity) getActivity()).toolbar != null) {
					((CaptureActivity) getActivity()).toolbar.setNavigationIcon(getResources().getDrawable(
							R.drawable.ic_return));
				}
			}
		} else {
			if (getActivity() != null) {
				if (((CaptureActivity) getActivity()).toolbar != null) {
					((CaptureActivity) getActivity()).toolbar.setNavigationIcon(null);
				}
			}
		}
	}

	/**
	 * 当存在多个联系方式时弹出选择对话框
	 * 
	 * @param list
	 *            联系方式
	 * @param requestCode
	 *            拾取联系人的请求代码
	 */
	private void showNumberChooser(final ArrayList<String> list, final int requestCode) {
		// The list is copied into an array because the single-choice dialog takes a String array.
		// The index a tap reports is then read back from the same list.
		String[] items = new String[list.size()];
		list.toArray(items);
		// Opens a single-choice dialog with the first entry preselected. A tap writes the chosen
		// entry into the form matching the request code and dismisses the dialog. Code 1002 never
		// arrives here, because the contact form joins all values instead of choosing one.
		new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.choose_number_title))
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (requestCode == 1001) {
							if (phoneInput != null) {
								phoneInput.setText(list.get(which));
								dialog.dismiss();
							}
						} else if (requestCode == 1003) {
							if (emailInput != null) {
								emailInput.setText(list.get(which));
								dialog.dismiss();
							}
						} else if (requestCode == 1004) {
							if (smsInput != null) {
								smsInput.setText(list.get(which));
								dialog.dismiss();
							}
						}
					}
				}).show();
	}

	/**
	 * Stores padded year, month and day strings, and the same date in startCalendar. It then opens
	 * a 24-hour time dialog seeded with startCalendar's current hour and minute.
	 */
	DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			startYear = String.valueOf(year);
			// monthOfYear is zero-based and gets +1: index 0 gives "01", 8 gives "09" and 9 gives
			// "10". The test is below 9 because only indexes up to 8 produce a single digit.
			if (monthOfYear < 9) {
				startMonth = "0" + (monthOfYear + 1);
			} else {
				startMonth = "" + (monthOfYear + 1);
			}
			// Days below 10 get a leading zero, so 7 gives "07" and 21 stays "21".
			if (dayOfMonth < 10) {
				startDay = "0" + dayOfMonth;
			} else {
				startDay = String.valueOf(dayOfMonth);
			}

			// Only the date fields are set here. Hour and minute keep their earlier values until
			// the time dialog returns.
			startCalendar.set(Calendar.YEAR, year);
			startCalendar.set(Calendar.MONTH, monthOfYear);
			startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			new TimePickerDialog(getActivity(), startTimeListener, startCalendar
					.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true).show();
		}
	};

	/**
	 * Mirrors startDateListener for the end fields and endCalendar, then chains endTimeListener.
	 */
	DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			endYear = String.valueOf(year);
			if (monthOfYear < 9) {
				endMonth = "0" + (monthOfYear + 1);
			} else {
				endMonth = "" + (monthOfYear + 1);
			}
			if (dayOfMonth < 10) {
				endDay = "0" + dayOfMonth;
			} else {
				endDay = String.valueOf(dayOfMonth);
			}

			endCalendar.set(Calendar.YEAR, year);
			endCalendar.set(Calendar.MONTH, monthOfYear);
			endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			new TimePickerDialog(getActivity(), endTimeListener, endCalendar
					.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true).show();
		}
	};

	/**
	 * Padded strings written by the picker listeners and read by the calendar branch. Each field
	 * is null until its dialog has been confirmed once.
	 */
	private String startYear;
	private String startMonth;
	private String startDay;
	private String startHour;
	private String startMinute;
	private String endYear;
	private String endMonth;
	private String endDay;
	private String endHour;
	private String endMinute;
	/**
	 * Stores the padded hour and minute, moves startCalendar to that time, and writes the
	 * formatted date and time into the start box.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Hours and minutes are padded to two digits. For 9:05 this gives "09" and "05", so
			// DTSTART ends in "T0905" followed by "00".
			if (hourOfDay < 10) {
				startHour = "0" + hourOfDay;
			} else {
				startHour = String.valueOf(hourOfDay);
			}

			if (minute < 10) {
				startMinute = "0" + minute;
			} else {
				startMinute = String.valueOf(minute);
			}

			startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			startCalendar.set(Calendar.MINUTE, minute);
			// The box shows the full date and time formatted by dateFormat. The calendar branch
			// checks only that this text is non-empty.
			startTimeInput.setText(dateFormat.format(startCalendar.getTime()));
		}
	};

	/**
	 * Mirrors startTimeListener: pads endHour and endMinute, so 9:05 gives "09" and "05", and
	 * fills the end box.
	 */
	private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (hourOfDay < 10) {
				endHour = "0" + hourOfDay;
			} else {
				endHour = String.valueOf(hourOfDay);
			}

			if (minute < 10) {
				endMinute = "0" + minute;
			} else {
				endMinute = String.valueOf(minute);
			}

			// Only hour and minute change here. Seconds and milliseconds keep the values
			// endCalendar already held, and they affect only the displayed instant, never the
			// payload.
			endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			endCalendar.set(Calendar.MINUTE, minute);
			endTimeInput.setText(dateFormat.format(endCalendar.getTime()));
		}
	};
}
