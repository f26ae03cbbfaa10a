/*
 * Hosts the preferences screen: onCreate styles a yellow toolbar, whose scan menu item opens
 * CaptureActivity and whose click finishes the activity, then places a SettingsFragment in the
 * settings container. Resume and pause are reported to the analytics agent. onActivityResult
 * handles the return from the overlay-permission settings screen, showing the float window only
 * when permission was granted and the float window preference is on.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.analytics.agent.AnalyticsAgent;
import com.google.zxing.client.android.floatwindow.FloatManager;
import com.obmeren.common.utils.StatusBarUtils;
import com.obmeren.intent.IntentUtils;

/**
 * The preferences Activity.
 */
public class SettingsActivity extends AppCompatActivity {

  private Toolbar                           toolbar;
  private Toolbar.OnMenuItemClickListener   menuItemClickListener;

  {
    // Built in the instance initializer so the listener exists before onCreate attaches it to the
    // toolbar.
    this.menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
      @Override
      public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.menu_scan:
            Intent intent = new Intent(SettingsActivity.this, CaptureActivity.class);
            SettingsActivity.this.startActivity(intent);
            break;
        }
        // Returns true for every item, so ids other than the scan item are consumed silently.
        return true;
      }
    };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_settings_layout);
    StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_secondary_yellow));
    this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
    this.toolbar.setTitle(getResources().getString(R.string.title_setting));
    this.toolbar.setTitleTextAppearance(this, R.style.MainToolbarTitle);
    this.toolbar.setTitleTextColor(getResources().getColor(R.color.color_black));
    this.setSupportActionBar(this.toolbar);
    this.toolbar.setTitleMarginStart((int) this.getResources().getDimension(R.dimen.toolbar_title_margin));
    // The return icon is set as the logo while the navigation icon is cleared, so the toolbar-wide
    // click listener below is what makes it act as a back button.
    this.toolbar.setLogo(getResources().getDrawable(R.drawable.ic_return));
    this.toolbar.setNavigationIcon(null);
    this.toolbar.setOnMenuItemClickListener(this.menuItemClickListener);
    this.toolbar.setBackgroundColor(getResources().getColor(R.color.color_secondary_yellow));
    this.toolbar.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        SettingsActivity.this.finish();
      }
    });
    // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23; it draws dark status-bar icons over the yellow
    // bar, and LAYOUT_FULLSCREEN lets the layout extend under the status bar.
    if (Build.VERSION.SDK_INT >= 23) {

      this.getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
    SettingsFragment fragment = SettingsFragment.newInstance();
    // replace removes any fragment already in the container, such as one restored after
    // recreation, so only one settings list is shown.
    this.getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, fragment).commit();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AnalyticsAgent.onPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.menu_settings, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Settings.canDrawOverlays exists only from API 23, hence the version check alongside the
    // request code.
    if (requestCode == IntentUtils.REQUEST_CODE_OVERLAY_SETTINGS && Build.VERSION.SDK_INT >= 23) {
      if (! Settings.canDrawOverlays(this)) {

        Toast.makeText(this, "Permission denied by user", Toast.LENGTH_SHORT).show();
      } else {
        // Reads the same key that the settings fragment's float window checkbox stores, defaulting
        // to off.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preferences_float_window", false)) {
          FloatManager.getInstance(this.getApplicationContext()).showFloatWindow(this.getApplicationContext());
        }
      }
    }
  }
}
