/*
 * Builds the scanner's settings screen and its two recommended-app surfaces. onCreateView inflates
 * one layout and fills each row's shared title, description and switch views. Each switch is
 * restored from a stored preference and writes that preference back when flipped; the
 * floating-window switch instead follows FloatManager's real showing state, which onResume
 * re-reads together with the call-screen status. Up to five recommendation rows are filled from
 * RecommendUtil's list, while the toolbar icon steps through the static list passed to
 * newInstance, one app per onPrepareOptionsMenu call. Both recommendation surfaces stay hidden
 * when MainlandDetector says ads should be hidden.
 */
package com.google.zxing.client.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.client.android.floatwindow.FloatManager;
import com.image.loader.ImageLoader;
import com.obmeren.callflash.SettingCallScreenActivity;
import com.obmeren.callflash.CallFlashUtils;
import com.obmeren.common.billing.BillingActivity;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.common.utils.PreferenceUtils;
import com.obmeren.entity.RecommendAppInfo;
import com.obmeren.intent.CountryPickerDialog;
import com.obmeren.intent.IntentUtils;
import com.obmeren.intent.MainlandDetector;
import com.obmeren.intent.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public final class SettingFragment extends Fragment {
    /**
     * Static so the list given to newInstance is still there when onPrepareOptionsMenu runs. It is
     * shared by every instance, so a later newInstance call replaces the apps an earlier fragment
     * rotates through.
     */
    private static List<RecommendAppInfo> recommendApps = new ArrayList<RecommendAppInfo>();
    private View rootView;
    private RelativeLayout recommendLayout;
    private LinearLayout recommend1Layout, recommend2Layout, recommend3Layout, recommend4Layout, recommend5Layout;
    private TextView recommend1Text, recommend2Text, recommend3Text, recommend4Text, recommend5Text;
    private ImageView recommendMenuImage, recommend1Image, recommend2Image, recommend3Image, recommend4Image, recommend5Image;
    /**
     * Market URIs of the bound recommendation rows. A row's click handler does nothing while its
     * URI is null or empty, which stays true for every slot no bind step filled.
     */
    private String recommend1Uri, recommend2Uri, recommend3Uri, recommend4Uri, recommend5Uri;

    /**
     * Copies the caller's apps into the static list after clearing the old contents, instead of
     * using fragment arguments, so the caller's list object is not kept; a null argument would
     * throw in the loop.
     */
    public static SettingFragment newInstance(List<RecommendAppInfo> recommendApps) {
        SettingFragment f = new SettingFragment();
        SettingFragment.recommendApps.clear();
        for (RecommendAppInfo recommendApp : recommendApps) {
            SettingFragment.recommendApps.add(recommendApp);
        }
        return f;
    }

    /**
     * Kept as a field so onResume can resync it with the window's real state after the user
     * returns from the overlay permission screen.
     */
    private SwitchCompat floatWindowSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu for
        // this fragment, and the recommendation icon would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every row below is an included layout that reuses the same child ids (tv_title, tv_desc,
        // setting_switch, setting_status), so each lookup is scoped to its row's container and not
        // to rootView.
        rootView = inflater.inflate(R.layout.setting_category_layout, container, false);
        // The floating window
        RelativeLayout rl_floating_window = (RelativeLayout) rootView.findViewById(R.id.the_floating_window);
        // Below API 21 the row is only hidden; its views are still looked up and wired below, so
        // the switch exists but the user cannot reach it.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            rl_floating_window.setVisibility(View.GONE);
        }
        TextView tv_title_float_window = (TextView) rl_floating_window.findViewById(R.id.tv_title);
        tv_title_float_window.setText(getString(R.string.title_setting_float_window));
        TextView tv_desc_float_window = (TextView) rl_floating_window.findViewById(R.id.tv_desc);
        tv_desc_float_window.setText(getString(R.string.preferences_setting_float_window));
        tv_desc_float_window.setVisibility(View.VISIBLE);
        floatWindowSwitch = (SwitchCompat) rl_floating_window.findViewById(R.id.setting_switch);

        // The initial state comes from whether FloatManager is actually showing the window, not
        // from the stored preference.
        boolean enable = FloatManager.getInstance(getActivity().getApplicationContext()).isShowing();
        floatWindowSwitch.setChecked(enable);
        floatWindowSwitch.setVisibility(View.VISIBLE);
        floatWindowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference stores the user's request before permission is checked, so it can
                // hold true even when the window does not open; the resync at the end of this
                // listener may then overwrite it.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingFragment.this.getActivity());
                prefs.edit().putBoolean("preferences_float_window", isChecked).apply();
                if (isChecked) {
                    EventLogger.logEvent(SettingFragment.this.getActivity(), "floating_window_open");

                    // 先判断有没有权限开启悬浮窗
                    final FloatManager floatManager = FloatManager.getInstance(SettingFragment.this.getActivity().getApplicationContext());
                    // Without overlay permission the window is not shown by this call. A dialog is
                    // offered instead whose confirm button opens the system overlay settings.
                    if (!FloatManager.hasOverlayPermission(SettingFragment.this.getActivity())) {
                        // 显示请求开启悬浮窗权限对话框
                        View dialogView = View.inflate(SettingFragment.this.getActivity().getApplicationContext(), R.layout.request_alert_window_dialog, null);
                        // If inflation gives null, no dialog appears and the resync below returns
                        // the switch to the window's showing state.
                        if (dialogView != null) {
                            final Dialog dialog = IntentUtils.showCenteredDialog(getActivity(), dialogView);

                            dialogView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // 打开设置权限面板进行授权
                                    IntentUtils.openOverlaySettings(getActivity());
                                    // The dialog is closed as the settings screen opens; coming
                                    // back to this fragment runs onResume, which reads the window
                                    // state again.
                                    dialog.cancel();
                                }
                            });

                        }
                    } else {
                        // Permission is present, so the window is shown at once through the
                        // application context, which lets it outlive this screen.
                        floatManager.showFloatWindow(SettingFragment.this.getActivity().getApplicationContext());
                    }
                } else {
                    EventLogger.logEvent(SettingFragment.this.getActivity(), "floating_window_close");
                    final FloatManager floatManager = FloatManager.getInstance(SettingFragment.this.getActivity().getApplicationContext());
                    // Turning off skips the permission check and just hides the window.
                    floatManager.hideFloatWindow();
                }
                // Reads the real state back so the switch cannot claim a window that is not
                // showing. setChecked with a changed value fires this same listener again.
                // Example: enabling without permission leaves isShowing false, so
                // setChecked(false) re-enters with false, writes false to the preference, logs the
                // close event and calls hideFloatWindow.
                boolean enable = FloatManager.getInstance(SettingFragment.this.getActivity().getApplicationContext()).isShowing();
                floatWindowSwitch.setChecked(enable);
            }
        });


        // Auto-focus
        RelativeLayout rl_use_auto_focus = (RelativeLayout) rootView.findViewById(R.id.use_auto_focus);
        TextView tv_title_auto_focus = (TextView) rl_use_auto_focus.findViewById(R.id.tv_title);
        tv_title_auto_focus.setText(getString(R.string.preferences_auto_focus_title));
        SwitchCompat sw_auto_focus = (SwitchCompat) rl_use_auto_focus.findViewById(R.id.setting_switch);

        // The remaining toggles share one pattern: read the key with a default, show it, and write
        // it on every change. Auto focus defaults to on until the key has been written.
        boolean autoFocusDefault = true;
        boolean autoFocus = (Boolean) PreferenceUtils.getValue(getActivity().getApplicationContext(),
                "preferences_auto_focus", autoFocusDefault);
        sw_auto_focus.setChecked(autoFocus);
        sw_auto_focus.setVisibility(View.VISIBLE);
        sw_auto_focus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putValue(SettingFragment.this.getActivity().getApplicationContext(),
                        "preferences_auto_focus", isChecked);
                // Only enabling logs an event; turning the option off is recorded in preferences
                // but not logged. The other toggles below behave the same way.
                if (isChecked)
                    EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_touch");
            }
        });

        // Touch focus
        RelativeLayout rl_use_touch_focus = (RelativeLayout) rootView.findViewById(R.id.touch_focus);
        TextView tv_title_touch_focus = (TextView) rl_use_touch_focus.findViewById(R.id.tv_title);
        tv_title_touch_focus.setText(getString(R.string.preferences_touch_focus_title));
        TextView tv_desc_touch_focus = (TextView) rl_use_touch_focus.findViewById(R.id.tv_desc);
        tv_desc_touch_focus.setText(getString(R.string.preferences_touch_focus_summary));
        tv_desc_touch_focus.setVisibility(View.VISIBLE);
        SwitchCompat sw_touch_focus = (SwitchCompat) rl_use_touch_focus.findViewById(R.id.setting_switch);

        // Touch focus also defaults to on.
        boolean touchFocusDefault = true;
        boolean touchFocus = (Boolean) PreferenceUtils.getValue(getActivity().getApplicationContext(),
                "preferences_touch_focus", touchFocusDefault);
        sw_touch_focus.setChecked(touchFocus);
        sw_touch_focus.setVisibility(View.VISIBLE);
        sw_touch_focus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putValue(SettingFragment.this.getActivity().getApplicationContext(),
                        "preferences_touch_focus", isChecked);
                if (isChecked)
                    EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_touch_focus");
            }
        });

        // invert image
        RelativeLayout rl_invert_scan = (RelativeLayout) rootView.findViewById(R.id.invert_scan);
        TextView tv_title_invert_scan = (TextView) rl_invert_scan.findViewById(R.id.tv_title);
        tv_title_invert_scan.setText(getString(R.string.preferences_invert_scan_title));
        TextView tv_desc_invert_scan = (TextView) rl_invert_scan.findViewById(R.id.tv_desc);
        tv_desc_invert_scan.setText(getString(R.string.preferences_invert_scan_summary));
        tv_desc_invert_scan.setVisibility(View.VISIBLE);
        SwitchCompat sw_invert_scan = (SwitchCompat) rl_invert_scan.findViewById(R.id.setting_switch);

        // Inverted scanning defaults to off, so a fresh install scans normally until this key is
        // written.
        boolean invertScanDefault = false;
        boolean invertScan = (Boolean) PreferenceUtils.getValue(getActivity().getApplicationContext(),
                "preferences_invert_scan", invertScanDefault);
        sw_invert_scan.setChecked(invertScan);
        sw_invert_scan.setVisibility(View.VISIBLE);
        sw_invert_scan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putValue(SettingFragment.this.getActivity().getApplicationContext(),
                        "preferences_invert_scan", isChecked);
                if (isChecked)
                    EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_invert");
            }
        });

        // beep
        RelativeLayout rl_play_beep = (RelativeLayout) rootView.findViewById(R.id.beep);
        TextView tv_title_play_beep = (TextView) rl_play_beep.findViewById(R.id.tv_title);
        tv_title_play_beep.setText(getString(R.string.preferences_play_beep_title));
        SwitchCompat sw_play_beep = (SwitchCompat) rl_play_beep.findViewById(R.id.setting_switch);

        // Beep defaults to on while vibrate (below) defaults to off.
        boolean playBeepDefault = true;
        boolean playBeep = (Boolean) PreferenceUtils.getValue(getActivity().getApplicationContext(),
                "preferences_play_beep", playBeepDefault);
        sw_play_beep.setChecked(playBeep);
        sw_play_beep.setVisibility(View.VISIBLE);
        sw_play_beep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putValue(SettingFragment.this.getActivity().getApplicationContext(),
                        "preferences_play_beep", isChecked);
                if (isChecked)
                    EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_beep");
            }
        });

        // vibrate
        RelativeLayout rl_vibrate = (RelativeLayout) rootView.findViewById(R.id.vibrate);
        TextView tv_title_vibrate = (TextView) rl_vibrate.findViewById(R.id.tv_title);
        tv_title_vibrate.setText(getString(R.string.preferences_vibrate_title));
        SwitchCompat sw_vibrate = (SwitchCompat) rl_vibrate.findViewById(R.id.setting_switch);
        boolean vibrateDefault = false;
        boolean vibrate = (Boolean) PreferenceUtils.getValue(getActivity().getApplicationContext(),
                "preferences_vibrate", vibrateDefault);
        sw_vibrate.setChecked(vibrate);
        sw_vibrate.setVisibility(View.VISIBLE);
        sw_vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putValue(SettingFragment.this.getActivity().getApplicationContext(),
                        "preferences_vibrate", isChecked);
                if (isChecked)
                    EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_vibrate");
            }
        });

        // Open Web pages
        RelativeLayout rl_open_web_pages = (RelativeLayout) rootView.findViewById(R.id.open_web_pages);
        TextView tv_title_open_web_pages = (TextView) rl_open_web_pages.findViewById(R.id.tv_title);
        tv_title_open_web_pages.setText(getString(R.string.preferences_auto_open_web_title));
        TextView tv_auto_open_web_pages = (TextView) rl_open_web_pages.findViewById(R.id.tv_desc);
        tv_auto_open_web_pages.setText(getString(R.string.preferences_auto_open_web_summary));
        tv_auto_open_web_pages.setVisibility(View.VISIBLE);

        // A second, always-visible caption under the description, separate from tv_desc.
        TextView tv_selected_open_web_pages = (TextView) rl_open_web_pages.findViewById(R.id.tv_selected_desc);
        tv_selected_open_web_pages.setText(getString(R.string.text_recommend_open));
        tv_selected_open_web_pages.setVisibility(View.VISIBLE);
        SwitchCompat sw_open_web_pages = (SwitchCompat) rl_open_web_pages.findViewById(R.id.setting_switch);

        // Opening scanned web pages automatically defaults to off, so a fresh install asks before
        // following links.
        boolean autoOpenWebDefault = false;
        boolean autoOpenWeb = (Boolean) PreferenceUtils.getValue(getActivity().getApplicationContext(),
                "preferences_auto_open_web", autoOpenWebDefault);
        sw_open_web_pages.setChecked(autoOpenWeb);
        sw_open_web_pages.setVisibility(View.VISIBLE);
        sw_open_web_pages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putValue(SettingFragment.this.getActivity().getApplicationContext(),
                        "preferences_auto_open_web", isChecked);
                if (isChecked)
                    EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_auto_open_web");
            }
        });

        // Call Screen
        RelativeLayout rl_call_screen = (RelativeLayout) rootView.findViewById(R.id.call_screen);
        // The call-screen row is set up and shown only when call flash is enabled; otherwise it is
        // removed from the layout and none of its views are bound.
        boolean callScreen = CallFlashUtils.isCallFlashEnabled(getContext());
        if (callScreen) {
            TextView tv_title_call_screen = (TextView) rl_call_screen.findViewById(R.id.tv_title);
            tv_title_call_screen.setText(getString(R.string.preferences_call_flash_title));
            TextView tv_desc_call_screen = (TextView) rl_call_screen.findViewById(R.id.tv_desc);
            tv_desc_call_screen.setText(getString(R.string.preferences_call_flash_summary));
            tv_desc_call_screen.setVisibility(View.VISIBLE);
            final TextView tv_status_call_screen = (TextView) rl_call_screen.findViewById(R.id.setting_status);
            tv_status_call_screen.setVisibility(View.VISIBLE);
            // The fallback comes from the call_screen_default boolean resource. onResume repeats
            // this lookup so the on/off text updates after returning from
            // SettingCallScreenActivity.
            boolean callScreenEnabled = (boolean) PreferenceUtils.getValue(getContext(), "pref_enable_call_screen",
                    getResources().getBoolean(R.bool.call_screen_default));
            if (callScreenEnabled) {
                tv_status_call_screen.setText(getString(R.string.preferences_front_light_on));
            } else {
                tv_status_call_screen.setText(getString(R.string.preferences_front_light_off));
            }
            // The whole row is the tap target; the status text only displays the current value and
            // is not a switch.
            rl_call_screen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opened through the fragment's own startActivity, unlike the rows below,
                    // which go through getActivity().
                    Intent intent = new Intent(getContext(), SettingCallScreenActivity.class);
                    startActivity(intent);
                    EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_call_flash");
                }
            });
            rl_call_screen.setVisibility(View.VISIBLE);
        } else {
            rl_call_screen.setVisibility(View.GONE);
        }

        // Search country
        RelativeLayout rl_search_country = (RelativeLayout) rootView.findViewById(R.id.search_country);
        TextView tv_title_search_country = (TextView) rl_search_country.findViewById(R.id.tv_title);
        tv_title_search_country.setText(getString(R.string.preferences_search_country));
        rl_search_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker dialog is built on every tap; nothing here reads a result back from
                // it.
                CountryPickerDialog countryPicker = new CountryPickerDialog(getActivity());
                countryPicker.show();
            }
        });

        // FAQ
        RelativeLayout rl_faq = (RelativeLayout) rootView.findViewById(R.id.faq);
        TextView tv_title_faq = (TextView) rl_faq.findViewById(R.id.tv_title);
        tv_title_faq.setText(getString(R.string.faq_title));
        rl_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开 frequently-asked-questions
                Intent intent = new Intent(getActivity(), FAQActivity.class);
                // Launched through the host activity; the event is logged after the activity start
                // is requested.
                getActivity().startActivity(intent);
                EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_faq");
            }
        });

        // Feedback
        RelativeLayout rl_feedback = (RelativeLayout) rootView.findViewById(R.id.feedback);
        TextView tv_title_feedback = (TextView) rl_feedback.findViewById(R.id.tv_title);
        // Like FAQ, this row opens an in-app screen and logs one event per tap.
        tv_title_feedback.setText(getString(R.string.feedback_text));
        rl_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开 FeedbackActivity
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(intent);
                EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_feedback");
            }
        });

        // No Ads
        RelativeLayout rl_no_ads = (RelativeLayout) rootView.findViewById(R.id.no_ads);
        TextView tv_title_no_ads = (TextView) rl_no_ads.findViewById(R.id.tv_title);
        // Every tap on this row opens the purchase screen; nothing here checks whether ads were
        // already removed.
        tv_title_no_ads.setText(getString(R.string.no_ads_text));
        rl_no_ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开 BillingActivity
                Intent intent = new Intent(getActivity(), BillingActivity.class);
                getActivity().startActivity(intent);
                EventLogger.logEvent(SettingFragment.this.getActivity(), "setting_ad");
            }
        });

        // Rate us
        RelativeLayout rl_rate_us = (RelativeLayout) rootView.findViewById(R.id.rate_us);
        TextView tv_title_rate_us = (TextView) rl_rate_us.findViewById(R.id.tv_title);
        tv_title_rate_us.setText(getString(R.string.rate_us_dialog_title_text));
        rl_rate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store page itself is resolved by PermissionUtils; this row only logs the
                // rate event.
                PermissionUtils.openStorePage(getActivity());
                EventLogger.logEvent(SettingFragment.this.getActivity(), "about_rate");
            }
        });


        // About us
        RelativeLayout rl_about = (RelativeLayout) rootView.findViewById(R.id.about);
        TextView tv_title_about = (TextView) rl_about.findViewById(R.id.tv_title);
        // Unlike its neighbors, this row logs no event when tapped.
        tv_title_about.setText(getString(R.string.about_activity_title));
        rl_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开 AboutActivity
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Recommend apps
        recommendLayout = (RelativeLayout) rootView.findViewById(R.id.relative_recommend_layout);
        recommend1Layout = (LinearLayout) rootView.findViewById(R.id.linear_recommend1_layout);
        recommend2Layout = (LinearLayout) rootView.findViewById(R.id.linear_recommend2_layout);
        recommend3Layout = (LinearLayout) rootView.findViewById(R.id.linear_recommend3_layout);
        recommend4Layout = (LinearLayout) rootView.findViewById(R.id.linear_recommend4_layout);
        recommend5Layout = (LinearLayout) rootView.findViewById(R.id.linear_recommend5_layout);
        recommend1Text = (TextView) rootView.findViewById(R.id.tv_recommend1);
        recommend2Text = (TextView) rootView.findViewById(R.id.tv_recommend2);
        recommend3Text = (TextView) rootView.findViewById(R.id.tv_recommend3);
        recommend4Text = (TextView) rootView.findViewById(R.id.tv_recommend4);
        recommend5Text = (TextView) rootView.findViewById(R.id.tv_recommend5);
        recommend1Image = (ImageView) rootView.findViewById(R.id.iv_recommend1);
        recommend2Image = (ImageView) rootView.findViewById(R.id.iv_recommend2);
        recommend3Image = (ImageView) rootView.findViewById(R.id.iv_recommend3);
        recommend4Image = (ImageView) rootView.findViewById(R.id.iv_recommend4);
        recommend5Image = (ImageView) rootView.findViewById(R.id.iv_recommend5);
        recommend1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI check keeps an unfilled slot from firing an intent. The event name is
                // "click_push_" followed by the row's displayed text, so it changes with that
                // text.
                if (!TextUtils.isEmpty(recommend1Uri)) {
                    openUrl(getActivity(), recommend1Uri);
                    EventLogger.logEvent(getActivity(), "click_push_" + recommend1Text.getText());
                }
            }
        });
        recommend2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(recommend2Uri)) {
                    openUrl(getActivity(), recommend2Uri);
                    EventLogger.logEvent(getActivity(), "click_push_" + recommend2Text.getText());
                }
            }
        });
        recommend3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(recommend3Uri)) {
                    openUrl(getActivity(), recommend3Uri);
                    EventLogger.logEvent(getActivity(), "click_push_" + recommend3Text.getText());
                }
            }
        });
        recommend4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(recommend4Uri)) {
                    openUrl(getActivity(), recommend4Uri);
                    EventLogger.logEvent(getActivity(), "click_push_" + recommend4Text.getText());
                }
            }
        });
        recommend5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(recommend5Uri)) {
                    openUrl(getActivity(), recommend5Uri);
                    EventLogger.logEvent(getActivity(), "click_push_" + recommend5Text.getText());
                }
            }
        });
        // This list comes from RecommendUtil and is separate from the static list that feeds the
        // toolbar icon.
        List<RecommendAppInfo> settingRecommendApps = RecommendUtil.getRecommendApps(getActivity().getApplicationContext());
        // An empty list is folded into null; either way the block below is skipped and the
        // section's visibility is left as the layout set it.
        if(settingRecommendApps.size() <= 0)
            settingRecommendApps = null;
        // The section is also skipped when ads should be hidden, even if apps are available.
        if (settingRecommendApps != null && settingRecommendApps.size() > 0 && !MainlandDetector.shouldHideAds(getActivity())) {
            recommendLayout.setVisibility(View.VISIBLE);
            // Slots are filled in list order, one per app. Example: with 3 apps, slots 1 to 3 are
            // bound and slots 4 and 5 keep their layout visibility and null URIs. A list longer
            // than five matches no branch, so the section is made visible with no slot bound.
            if (settingRecommendApps.size() == 1) {
                RecommendAppInfo recommend1 = settingRecommendApps.get(0);
                bindRecommend1(recommend1);
            } else if (settingRecommendApps.size() == 2) {
                RecommendAppInfo recommend1 = settingRecommendApps.get(0);
                bindRecommend1(recommend1);
                RecommendAppInfo recommend2 = settingRecommendApps.get(1);
                bindRecommend2(recommend2);
            } else if (settingRecommendApps.size() == 3) {
                RecommendAppInfo recommend1 = settingRecommendApps.get(0);
                bindRecommend1(recommend1);
                RecommendAppInfo recommend2 = settingRecommendApps.get(1);
                bindRecommend2(recommend2);
                RecommendAppInfo recommend3 = settingRecommendApps.get(2);
                bindRecommend3(recommend3);
            } else if (settingRecommendApps.size() == 4) {
                RecommendAppInfo recommend1 = settingRecommendApps.get(0);
                bindRecommend1(recommend1);
                RecommendAppInfo recommend2 = settingRecommendApps.get(1);
                bindRecommend2(recommend2);
                RecommendAppInfo recommend3 = settingRecommendApps.get(2);
                bindRecommend3(recommend3);
                RecommendAppInfo recommend4 = settingRecommendApps.get(3);
                bindRecommend4(recommend4);
            } else if (settingRecommendApps.size() == 5) {
                RecommendAppInfo recommend1 = settingRecommendApps.get(0);
                bindRecommend1(recommend1);
                RecommendAppInfo recommend2 = settingRecommendApps.get(1);
                bindRecommend2(recommend2);
                RecommendAppInfo recommend3 = settingRecommendApps.get(2);
                bindRecommend3(recommend3);
                RecommendAppInfo recommend4 = settingRecommendApps.get(3);
                bindRecommend4(recommend4);
                RecommendAppInfo recommend5 = settingRecommendApps.get(4);
                // The fifth slot is bound inline with the same steps bindRecommend1 to 4 use for
                // their slots.
                recommend5Layout.setVisibility(View.VISIBLE);
                recommend5Text.setText(recommend5.mAppDetail);
                recommend5Uri = recommend5.mMarketUri;
                try {
                    // If the loader throws right away, a bundled placeholder icon is shown
                    // instead; errors reported later by the loader are not caught here.
                    ImageLoader.fromActivity(getActivity()).load(recommend5.mIconUrl).transform().animate().into(recommend5Image);
                } catch (Exception e) {
                    recommend5Image.setImageResource(R.drawable.ic_nav_android_ad);
                }
            }
        }

        return rootView;
    }

    /**
     * Position in the static list of the next app the toolbar icon will show; each
     * onPrepareOptionsMenu call moves it forward.
     */
    private int recommendIndex = 0;
    /**
     * Set in onCreateOptionsMenu; onPrepareOptionsMenu changes its visibility on each pass.
     */
    private MenuItem recommendMenuItem;

    @Override
    public void onResume() {
        super.onResume();

        // The null check covers a resume before onCreateView has assigned the switch.
        if(floatWindowSwitch != null) {
            boolean enable = FloatManager.getInstance(getActivity().getApplicationContext()).isShowing();
            floatWindowSwitch.setChecked(enable);
        }

        // Relies on rootView from onCreateView. The status text is refreshed even when the
        // call-screen row is hidden, so returning from the call-screen settings shows the new
        // value.
        RelativeLayout rl_call_screen = (RelativeLayout) rootView.findViewById(R.id.call_screen);
        final TextView tv_status_call_screen = (TextView) rl_call_screen.findViewById(R.id.setting_status);
        boolean callScreenEnabled = (boolean) PreferenceUtils.getValue(getContext(), "pref_enable_call_screen",
                getResources().getBoolean(R.bool.call_screen_default));
        if (callScreenEnabled) {
            tv_status_call_screen.setText(getString(R.string.preferences_front_light_on));
        } else {
            tv_status_call_screen.setText(getString(R.string.preferences_front_light_off));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu resource is shared, so the main item is removed right after inflation for this
        // screen.
        inflater.inflate(R.menu.menu_setting, menu);
        menu.removeItem(R.id.main);
        recommendMenuItem = menu.findItem(R.id.recommend_app);

        // Hidden at creation for ad-restricted users; onPrepareOptionsMenu checks again because it
        // also sets this item's visibility.
        if (MainlandDetector.shouldHideAds(getActivity())) {
            recommendMenuItem.setVisible(false);
        }

        // A custom action view takes over the item's rendering, so taps land on the image inside
        // it, whose listener onPrepareOptionsMenu sets.
        View recommendView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_recommend_app, null);
        if (recommendMenuItem != null) {
            recommendMenuItem.setActionView(recommendView);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.recommend_app);
        if (item != null) {
            View view = item.getActionView();
            // The image is fetched from the current action view on each pass. With no apps the
            // method returns here and leaves the visibility that onCreateOptionsMenu set.
            recommendMenuImage = (ImageView) view.findViewById(R.id.recommend_img);
            if (recommendApps == null || recommendApps.size() <= 0)
                return;
            // Each time the menu is prepared, show the next recommended app
            if (recommendIndex >= recommendApps.size())
                recommendIndex = 0;
            // The app is taken before the index moves. Example: with three apps, successive calls
            // show apps 0, 1 and 2; the fourth call sees index 3, resets it to 0 at the check
            // above, and shows app 0 again.
            final RecommendAppInfo recommendApp = recommendApps.get(recommendIndex);
            if (recommendIndex < recommendApps.size())
                recommendIndex++;
            else
                recommendIndex = 0;
            try {
                if (recommendMenuItem != null && recommendApp != null) {
                    // An app already installed on the device, or an ad-restricted user, hides the
                    // icon. Otherwise it stays visible only when an icon URL exists and starting
                    // the image load does not throw.
                    if (RecommendUtil.isAppInstalled(getActivity().getApplicationContext(), recommendApp.mPackageName, false)
                            || MainlandDetector.shouldHideAds(getActivity())) {
                        recommendMenuItem.setVisible(false);
                    } else {
                        recommendMenuItem.setVisible(true);
                        if (!TextUtils.isEmpty(recommendApp.mIconUrl))
                            try {
                                ImageLoader.fromContext(getActivity().getApplicationContext()).load(recommendApp.mIconUrl).into(recommendMenuImage);
                            } catch (Exception e) {
                                recommendMenuItem.setVisible(false);
                            }
                        else
                            recommendMenuItem.setVisible(false);
                        // A new listener bound to the app picked on this pass replaces the
                        // previous one; it is attached even when the icon was just hidden for
                        // lacking an icon URL.
                        recommendMenuImage.setOnClickListener(new RecommendClickListener(this, recommendApp));
                    }
                }
            } catch (Exception e) {
                // Any failure while deciding or loading only prints the error; the menu keeps
                // whatever visibility was set before it.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.recommend_app:
                // The recommendation item is consumed here with no action, because its real click
                // handling is on the action view's image.
                break;
            default:
                // Any other item goes to the default handling.
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Shows slot 1 and stores its market URI for that slot's click handler; bindRecommend2 to 4
     * below do the same for their own slots. If the image loader throws right away, a bundled
     * placeholder icon is used.
     */
    private void bindRecommend1(RecommendAppInfo recommend1) {
        recommend1Layout.setVisibility(View.VISIBLE);
        recommend1Text.setText(recommend1.mAppDetail);
        recommend1Uri = recommend1.mMarketUri;
        try {
            ImageLoader.fromActivity(getActivity()).load(recommend1.mIconUrl).transform().animate().into(recommend1Image);
        } catch (Exception e) {
            recommend1Image.setImageResource(R.drawable.ic_nav_android_ad);
        }
    }

    private void bindRecommend2(RecommendAppInfo recommend2) {
        recommend2Layout.setVisibility(View.VISIBLE);
        recommend2Text.setText(recommend2.mAppDetail);
        recommend2Uri = recommend2.mMarketUri;
        try {
            ImageLoader.fromActivity(getActivity()).load(recommend2.mIconUrl).transform().animate().into(recommend2Image);
        } catch (Exception e) {
            recommend2Image.setImageResource(R.drawable.ic_nav_android_ad);
        }
    }

    private void bindRecommend3(RecommendAppInfo recommend3) {
        recommend3Layout.setVisibility(View.VISIBLE);
        recommend3Text.setText(recommend3.mAppDetail);
        recommend3Uri = recommend3.mMarketUri;
        try {
            ImageLoader.fromActivity(getActivity()).load(recommend3.mIconUrl).transform().animate().into(recommend3Image);
        } catch (Exception e) {
            recommend3Image.setImageResource(R.drawable.ic_nav_android_ad);
        }
    }

    private void bindRecommend4(RecommendAppInfo recommend4) {
        recommend4Layout.setVisibility(View.VISIBLE);
        recommend4Text.setText(recommend4.mAppDetail);
        recommend4Uri = recommend4.mMarketUri;
        try {
            ImageLoader.fromActivity(getActivity()).load(recommend4.mIconUrl).transform().animate().into(recommend4Image);
        } catch (Exception e) {
            recommend4Image.setImageResource(R.drawable.ic_nav_android_ad);
        }
    }

    /**
     * Used by the recommendation rows to open any URI string with ACTION_VIEW.
     * FLAG_ACTIVITY_NEW_TASK lets the call work from a context that is not an activity, and a URI
     * that no app can handle is only logged, not reported to the user.
     */
    public static void openUrl(Context ctx, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


}
