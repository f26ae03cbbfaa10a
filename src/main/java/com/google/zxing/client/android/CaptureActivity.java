package com.google.zxing.client.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.zxing.client.android.floatwindow.FloatManager;
import com.google.zxing.client.android.history.HistoryManager;

/**
 * The main screen: a toolbar used as the action bar over a pager of the scan, create, history,
 * settings and photo pages. The extras need_to_scan_page and need_to_setting_page pick a page,
 * and an image Uri as data is handed to CropImageActivity.
 */
public class CaptureActivity extends AppCompatActivity
    implements ChoosePhotoFragment.ChoosePhotoListener, HistoryFragment.OnEmptyClickListener {

  static final int SCAN_PAGE = 0;
  static final int CREATE_PAGE = 1;
  static final int HISTORY_PAGE = 2;
  static final int SETTING_PAGE = 3;
  static final int PHOTO_PAGE = 4;
  private static final int PAGE_COUNT = 5;

  private static final int REQUEST_EXIT = 1100;
  /** The settings page's IntentUtils.openOverlaySettings. */
  private static final int REQUEST_OVERLAY_SETTINGS = 1000;

  Toolbar toolbar;
  HistoryManager historyManager;
  /**
   * Cleared by ChoosePhotoFragment on a tap and set again when this screen resumes, so one tap
   * opens one picker.
   */
  boolean photoChooseEnabled = true;

  private ViewPager viewPager;
  private CaptureFragment captureFragment;
  private QrcodeCreatorFragment qrcodeCreatorFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    historyManager = new HistoryManager(this);
    setContentView(R.layout.activity_main);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(getString(R.string.app_name));
    setSupportActionBar(toolbar);
    // The creator page shows a return icon while a created code is on screen.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        backToTypeList();
      }
    });

    viewPager = (ViewPager) findViewById(R.id.view_pager);
    viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        if (position != SCAN_PAGE && captureFragment != null) {
          captureFragment.hideTips();
        }
      }
    });

    if (savedInstanceState == null) {
      handleIntent(getIntent());
      // The guide comes once, on the first run; the splash at every cold start, on top of it.
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      if (!prefs.getBoolean("pref_guide_shown", false)) {
        prefs.edit().putBoolean("pref_guide_shown", true).apply();
        startActivity(new Intent(this, GuideActivity.class));
      }
      startActivity(new Intent(this, SplashActivity.class));
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    if (intent.getBooleanExtra("need_to_scan_page", false)) {
      viewPager.setCurrentItem(SCAN_PAGE, false);
    } else if (intent.getBooleanExtra("need_to_setting_page", false)) {
      viewPager.setCurrentItem(SETTING_PAGE, false);
    }
    Uri imageUri = intent.getData();
    if (imageUri != null) {
      Intent cropIntent = new Intent(this, CropImageActivity.class);
      cropIntent.setData(imageUri);
      startActivity(cropIntent);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    photoChooseEnabled = true;
  }

  @Override
  public void onBackPressed() {
    if (viewPager.getCurrentItem() == CREATE_PAGE && backToTypeList()) {
      return;
    }
    startActivityForResult(new Intent(this, ExitActivity.class), REQUEST_EXIT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
      finish();
    } else if (requestCode == REQUEST_OVERLAY_SETTINGS && FloatManager.hasOverlayPermission(this)
        && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preferences_float_window", false)) {
      FloatManager.getInstance(getApplicationContext()).showFloatWindow(getApplicationContext());
    }
  }

  /**
   * The preference screen holds what the settings page doesn't: bulk scan and the flashlight mode.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(R.string.title_setting).setIntent(new Intent(this, SettingsActivity.class));
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Closes an open create form or the created code and shows the type list again. Returns false
   * when the list was already showing.
   */
  private boolean backToTypeList() {
    QrcodeCreatorFragment creator = qrcodeCreatorFragment;
    if (creator == null) {
      return false;
    }
    boolean formClosed = false;
    View[] forms = {creator.weblinkLayout, creator.textLayout, creator.contactLayout,
        creator.phoneLayout, creator.emailLayout, creator.smsLayout, creator.wifiLayout,
        creator.geoLayout, creator.calendarLayout};
    for (View form : forms) {
      if (form != null && form.getVisibility() == View.VISIBLE) {
        form.setVisibility(View.GONE);
        formClosed = true;
      }
    }
    if (!formClosed && !creator.isQrcodeShowing()) {
      return false;
    }
    prepareCreate();
    creator.showTypeList();
    return true;
  }

  /**
   * Called by the creator page before a form opens or a code is made: the soft keyboard goes
   * away.
   */
  public void prepareCreate() {
    View focus = getCurrentFocus();
    if (focus != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  /**
   * Called by CaptureHandler before the result of a live scan opens.
   */
  public void onScanHandled() {
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putBoolean("pref_has_to_other_page_from_scan", true).apply();
  }

  /**
   * Called by HistoryFragment before a stored result opens; nothing is kept for it here.
   */
  public void onHistoryItemOpened() {
  }

  @Override
  public void onPhotoChooseClicked() {
    // With no data, CropImageActivity asks for a picture itself.
    startActivity(new Intent(this, CropImageActivity.class));
  }

  @Override
  public void onEmptyClick() {
    viewPager.setCurrentItem(SCAN_PAGE);
  }

  private final class MainPagerAdapter extends FragmentPagerAdapter {

    MainPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case SCAN_PAGE:
          return CaptureFragment.newInstance();
        case CREATE_PAGE:
          return QrcodeCreatorFragment.newInstance();
        case HISTORY_PAGE:
          return HistoryFragment.newInstance();
        case SETTING_PAGE:
          return SettingFragment.newInstance(RecommendUtil.getPushRecommendApps(CaptureActivity.this));
        default:
          return ChoosePhotoFragment.newInstance();
      }
    }

    /**
     * Pages restored by the FragmentManager skip getItem, so the listeners are set here.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      if (fragment instanceof CaptureFragment) {
        captureFragment = (CaptureFragment) fragment;
      } else if (fragment instanceof QrcodeCreatorFragment) {
        qrcodeCreatorFragment = (QrcodeCreatorFragment) fragment;
      } else if (fragment instanceof HistoryFragment) {
        ((HistoryFragment) fragment).emptyClickListener = CaptureActivity.this;
      } else if (fragment instanceof ChoosePhotoFragment) {
        ((ChoosePhotoFragment) fragment).listener = CaptureActivity.this;
      }
      return fragment;
    }

    @Override
    public int getCount() {
      return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      switch (position) {
        case SCAN_PAGE:
          return getString(R.string.page_title_scan);
        case CREATE_PAGE:
          return getString(R.string.page_title_create);
        case HISTORY_PAGE:
          return getString(R.string.page_title_history);
        case SETTING_PAGE:
          return getString(R.string.page_title_setting);
        default:
          return getString(R.string.page_title_photo);
      }
    }
  }
}
