/*
 * Shows the about screen: a toolbar that closes the screen when tapped, the app version with a
 * fixed build suffix, and rows for rating, checking for a newer version and emailing feedback.
 * onCreate binds the views and reads the has_new_version_code preference into hasNewVersion.
 * onResume then uses that flag to decide whether the check-version row is clickable and which
 * label and tip it shows. Taps on the three rows go through the activity's own onClick, while the
 * toolbar menu's share item goes through menuItemClickListener. Analytics sessions are opened in
 * onResume and closed in onPause.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.AnalyticsAgent;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.common.utils.PreferenceUtils;
import com.obmeren.common.utils.StatusBarUtils;
import com.obmeren.intent.IntentUtils;
import com.obmeren.intent.PermissionUtils;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout checkVersionLayout;
    private TextView newVersionText;
    private TextView newVersionTips;
    private Toolbar toolbar;
    /**
     * onCreate overwrites this from preferences before onResume reads it, so onResume never sees
     * the initial true.
     */
    private boolean hasNewVersion = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        StatusBarUtils.setStatusBarColor(this, this.getResources().getColor(R.color.color_secondary_yellow));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.about_activity_title));
        toolbar.setTitleTextAppearance(this, R.style.MainToolbarTitle);
        toolbar.setTitleTextColor(getResources().getColor(R.color.color_black));
        setSupportActionBar(toolbar);
        toolbar.setTitleMarginStart((int)this.getResources().getDimension(R.dimen.toolbar_title_margin));
        toolbar.setLogo(getResources().getDrawable(R.drawable.ic_return));
        // Clears the navigation icon so only the return logo shows; the toolbar click listener
        // below closes the screen when the toolbar is tapped anywhere.
        toolbar.setNavigationIcon(null);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_secondary_yellow));
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The light status bar flag exists only from API 23; it makes the status bar icons dark,
        // and LAYOUT_FULLSCREEN lets the layout draw under the status bar.
        if(Build.VERSION.SDK_INT >= 23)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        TextView version = (TextView) findViewById(R.id.version_info);
        String versionName = IntentUtils.getAppVersionName(AboutActivity.this);
        // The shown version is the installed version name plus a hyphen and a fixed build suffix,
        // so a version name 1.2 gives 1.2-suffix, which is then formatted into the
        // about_version_info string.
        String appVersionName = versionName + "-" + "2018-05-15-112948";
        version.setText(getString(R.string.about_version_info, appVersionName));

        findViewById(R.id.rate_us).setOnClickListener(this);
        findViewById(R.id.email_us).setOnClickListener(this);
        checkVersionLayout = (RelativeLayout) findViewById(R.id.check_new_version);
        checkVersionLayout.setOnClickListener(this);
        newVersionText = (TextView)findViewById(R.id.new_version);
        newVersionTips = (TextView)findViewById(R.id.new_version_tips);
        // A missing preference yields false, so the row shows the already-latest text until the
        // flag is stored as true; the cast assumes getValue returns a Boolean for this key.
        hasNewVersion = (boolean) PreferenceUtils.getValue(this,"has_new_version_code",false);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // When false, the row is made unclickable, so the check_new_version case in onClick cannot
        // fire; INVISIBLE rather than GONE keeps the tip's space in the layout.
        if (hasNewVersion) {
            checkVersionLayout.setClickable(true);
            newVersionTips.setVisibility(View.VISIBLE);
            newVersionText.setText(getResources().getString(R.string.about_activity_update_version));
        } else {
            checkVersionLayout.setClickable(false);
            newVersionTips.setVisibility(View.INVISIBLE);
            newVersionText.setText(getResources().getString(R.string.about_activity_version_best_new));
        }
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
        getMenuInflater().inflate(R.menu.about_share, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Only the share item does anything, and the listener returns true for every item to mark the
     * click as consumed.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new  Toolbar.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.about_share_app:
                    Context context = AboutActivity.this;
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=qr.code.barcode.reader.scanner");
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
                    shareIntent.setType("text/plain");
                    // Any exception from starting the chooser is caught and printed, so sharing
                    // the store link as plain text cannot crash the screen.
                    try {
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_audio_file)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate_us:
                PermissionUtils.openStorePage(this);
                EventLogger.logEvent(this, "about_rate");
                break;
            // Reached only while the row is clickable, that is when hasNewVersion was true; it
            // opens the same store page as rate_us but logs no event.
            case R.id.check_new_version:
                PermissionUtils.openStorePage(this);
                break;
            case R.id.email_us:
                // The subject packs app name and version, country and device into slash-separated
                // fields, so app X, version 2.1, country C, maker M, model Z and release 8.0 give
                // X V2.1/C/M/Z/8.0, with the maker as formatted by IntentUtils.
                String deviceInfo = IntentUtils.formatManufacturer(Build.MANUFACTURER)+"/"+Build.MODEL+"/"+ Build.VERSION.RELEASE;
                String appVersionName = this.getResources().getString(R.string.app_name)+" V"+IntentUtils.getAppVersionName(this);
                String emailSubject = appVersionName + "/" + IntentUtils.getCountryName(this) + "/" + deviceInfo;
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                // Recipients come from the config_Email string array resource and are passed as an
                // array, the form EXTRA_EMAIL expects.
                String[] receivers = this.getResources().getStringArray(R.array.config_Email);
                emailIntent.putExtra(Intent.EXTRA_EMAIL,receivers);
                emailIntent.putExtra(Intent.EXTRA_CC, "");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                try {
                    startActivity(Intent.createChooser(emailIntent,this.getResources().getString(R.string.action_title_mail)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(),R.string.email_unavailable, Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
                EventLogger.logEvent(this, "about_email");
                break;
            default:
                break;
        }
    }

}
