/*
 * Settings screen for call flash: a theme preview grid, an on/off switch and a one-time guidance
 * screen. Tapping grid position i stores theme i + 1 through CallScreenThemeManager and redraws
 * the grid, so the selection mark moves. Turning the switch on first checks the overlay permission
 * by API level and ROM; if it is missing, the matching permission screen opens and the switch is
 * forced back off. onActivityResult checks the permission again and re-checks the switch, which
 * runs the same listener and starts FlashMainService.
 */
package com.obmeren.callflash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.obmeren.OverlayPermissionHelper;
import com.obmeren.callflash.view.RingingMainLayout;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.common.utils.PreferenceUtils;
import com.obmeren.common.utils.StatusBarUtils;
import com.obmeren.rom.FlymePermissionChecker;
import com.obmeren.rom.MiuiPermissionChecker;
import com.obmeren.rom.OppoPermissionChecker;
import com.obmeren.rom.RomTypeChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import qr.code.barcode.reader.scanner.R;

public class SettingCallScreenActivity extends AppCompatActivity {
    private static final String logTag = SettingCallScreenActivity.class.getSimpleName();
    private Toolbar toolbar;
    private GridView previewGrid;
    private Point previewSize = new Point();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_call_screen);
        EventLogger.logEvent(this, "enter_call_screen");
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_black));

        toolbar = (Toolbar) findViewById(R.id.setting_toolbar);
        toolbar.setTitle(getResources().getString(R.string.call_flash_title));
        toolbar.setTitleTextAppearance(this, R.style.MainToolbarTitle);
        toolbar.setTitleTextColor(getResources().getColor(R.color.color_black));
        setSupportActionBar(toolbar);
        toolbar.setTitleMarginStart((int) getResources().getDimension(R.dimen.toolbar_title_margin));
        toolbar.setLogo(getResources().getDrawable(R.drawable.ic_return));
        toolbar.setNavigationIcon(null);
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_white));

        // The whole toolbar acts as the back button, since the logo carries the return icon and
        // the navigation icon is removed.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });

        previewGrid = (GridView) findViewById(R.id.call_screen_preview_layout);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Point size = new Point(metrics.widthPixels, metrics.heightPixels);
        // The vertical spacing also stands in for the gap between columns.
        int spacing = previewGrid.getVerticalSpacing();
        int padding = previewGrid.getPaddingLeft();
        int columns = getResources().getInteger(R.integer.call_screen_theme_column);
        // Column width comes from the full display width. For example, 1080 px wide, spacing 8,
        // padding 16 and 3 columns gives (1080 - 16 - 32) / 3 = 344, and the height is 344 * 16 /
        // 9 = 611 after integer division.
        int width = (size.x - spacing * (columns - 1) - padding * 2) / columns;
        // previews keep a 9:16 portrait ratio
        int height = width * 16 / 9;
        previewSize.x = width;
        previewSize.y = height;
        final ThemeAdapter adapter = new ThemeAdapter();
        // The adapter gets its own copy of the ids, so clearing the loaded list afterwards does
        // not empty the grid.
        List<Integer> ids = loadThemeIds();
        adapter.themeIds.clear();
        adapter.themeIds.addAll(ids);
        ids.clear();
        previewGrid.setAdapter(adapter);

        previewGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle params = new Bundle();
                // The logged "bg" value is the 0-based grid position, while the stored theme is
                // one higher, so position 1 stores theme 2.
                params.putInt("bg", i);
                EventLogger.logEvent(SettingCallScreenActivity.this, "change_call_screen", params);
                CallScreenThemeManager.getInstance().setTheme(i + 1);
                // Redraws every visible cell, so the old selection loses its mark and animation
                // and the new one gains them.
                adapter.notifyDataSetChanged();
            }
        });

        final SwitchCompat enableSwitch = (SwitchCompat) findViewById(R.id.setting_toolbar_toggle);

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    SettingCallScreenActivity activity = SettingCallScreenActivity.this;
                    boolean granted;
                    // Below API 23 the ROM decides the check, tried in the order Flyme,
                    // needsOwnPermissionCheck, MIUI, Oppo. Flyme, MIUI and Oppo below API 19 count
                    // as granted; from API 23 the generic overlay check is used.
                    if (Build.VERSION.SDK_INT < 23) {
                        if (RomTypeChecker.isFlymeRom()) {
                            granted = Build.VERSION.SDK_INT >= 19 ? FlymePermissionChecker.hasOverlayPermission(activity) : true;
                        } else if (RomTypeChecker.needsOwnPermissionCheck()) {
                            granted = OverlayPermissionHelper.checkAppPermission(activity);
                        } else if (RomTypeChecker.isMiuiRom()) {
                            granted = Build.VERSION.SDK_INT >= 19 ? MiuiPermissionChecker.hasOverlayPermission(activity) : true;
                        } else if (RomTypeChecker.isOppoRom()) {
                            granted = Build.VERSION.SDK_INT >= 19 ? OppoPermissionChecker.hasOverlayPermission(activity) : true;
                        } else {
                            granted = OverlayPermissionHelper.hasOverlayPermission(activity);
                        }
                    } else {
                        granted = OverlayPermissionHelper.hasOverlayPermission(activity);
                    }
                    // Opens the permission screen, then stores the setting as off. Unchecking the
                    // switch runs this listener again with false, which logs disable_call_screen
                    // and stops the service a second time.
                    if (!granted) {
                        // ask for the overlay permission in the way the ROM needs it
                        if (Build.VERSION.SDK_INT < 23) {
                            if (RomTypeChecker.isFlymeRom()) {
                                OverlayPermissionHelper.requestFlymePermission(activity);
                            } else if (RomTypeChecker.needsOwnPermissionCheck()) {
                                OverlayPermissionHelper.requestRomPermission(activity);
                            } else if (RomTypeChecker.isMiuiRom()) {
                                OverlayPermissionHelper.requestMiuiPermission(activity);
                            } else if (RomTypeChecker.isOppoRom()) {
                                OverlayPermissionHelper.requestOppoPermission(activity);
                            }
                        } else if (RomTypeChecker.needsOwnPermissionCheck()) {
                            OverlayPermissionHelper.requestRomPermission(activity);
                        } else if (Build.VERSION.SDK_INT >= 23) {
                            OverlayPermissionHelper.requestOverlayPermission(activity);
                        }
                        PreferenceUtils.putValue(SettingCallScreenActivity.this, "pref_enable_call_screen", false);
                        FlashMainService.stop(SettingCallScreenActivity.this);
                        compoundButton.setChecked(false);
                        return;
                    }
                    EventLogger.logEvent(SettingCallScreenActivity.this, "enable_call_screen");
                    PreferenceUtils.putValue(SettingCallScreenActivity.this, "pref_enable_call_screen", true);
                    FlashMainService.start(SettingCallScreenActivity.this);
                } else {
                    EventLogger.logEvent(SettingCallScreenActivity.this, "disable_call_screen");
                    PreferenceUtils.putValue(SettingCallScreenActivity.this, "pref_enable_call_screen", false);
                    FlashMainService.stop(SettingCallScreenActivity.this);
                }
            }
        });

        // The listener is already attached, so restoring true here runs the permission check
        // again. If the permission has been withdrawn since, the switch and the stored setting go
        // back to off.
        boolean enableCallFlash = (Boolean) PreferenceUtils.getValue(this, "pref_enable_call_screen", getResources().getBoolean(R.bool.call_screen_default));
        enableSwitch.setChecked(enableCallFlash);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The guidance opens at most once, and only when isCallFlashEnabled is true. That call
        // also records the first-check time when none is stored yet.
        if (!prefs.getBoolean("boolean_callflash_guidance_shown", false)
                && CallFlashUtils.isCallFlashEnabled(this)) {
            startActivity(new Intent(this, CallFlashGuidanceActivity.class));
            prefs.edit().putBoolean("boolean_callflash_guidance_shown", true).apply();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 779 are handled. The permission screens give no result
        // code, so the permission itself is checked, also where the ROM's own screen grants it
        // below API 23: granted stores the setting as on and checks the switch, which also runs
        // its listener. Otherwise a permission error toast shows.
        if (requestCode == OverlayPermissionHelper.REQUEST_CODE_OVERLAY) {
            if (OverlayPermissionHelper.checkAppPermission(this)) {
                PreferenceUtils.putValue(SettingCallScreenActivity.this, "pref_enable_call_screen", true);
                SwitchCompat enableSwitch = (SwitchCompat) findViewById(R.id.setting_toolbar_toggle);
                enableSwitch.setChecked(true);
            } else {
                Toast.makeText(SettingCallScreenActivity.this, getResources().getString(R.string.playing_popup_permission_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds drawable ids in theme order, so grid position i shows theme i + 1.
     */
    final class ThemeAdapter extends BaseAdapter {
        List<Integer> themeIds = new ArrayList<>();
        public LayoutInflater inflater;

        public ThemeAdapter() {
            super();
            inflater = LayoutInflater.from(SettingCallScreenActivity.this);
        }

        @Override
        public final int getCount() {
            return themeIds.size();
        }

        @Override
        public final Object getItem(int i) {
            return themeIds.get(i);
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            ThemeViewHolder holder;
            // New cells are inflated with the fixed preview size, while recycled cells reuse their
            // holder and keep that size.
            if (view == null) {
                view = inflater.inflate(R.layout.call_screen_theme_item, viewGroup, false);
                holder = new ThemeViewHolder();
                holder.layout = (RingingMainLayout) view.findViewById(R.id.call_screen_layout);
                holder.selectMark = (ImageView) view.findViewById(R.id.call_screen_select);
                view.setLayoutParams(new AbsListView.LayoutParams(previewSize.x, previewSize.y));
                view.setTag(holder);
            } else {
                holder = (ThemeViewHolder) view.getTag();
            }
            // Converts the stored 1-based theme to a grid position, so a stored 2 selects position
            // 1. A stored value below 1 is clamped to position 0.
            int theme = Math.max(0, CallScreenThemeManager.getInstance().getTheme() - 1);
            if (theme == i) {
                // Only the selected cell gets the animated background and a visible mark.
                holder.layout.setGifAnimBg(themeIds.get(i));
                holder.selectMark.setVisibility(View.VISIBLE);
            } else {
                RingingMainLayout layout = holder.layout;
                // A recycled cell may have shown the selected theme before, so its accept-button
                // animation is stopped and its preview image blanked before a static background is
                // set.
                layout.findViewById(R.id.call_screen_accept).clearAnimation();
                if (layout.previewView != null) {
                    layout.previewView.setImageDrawable(ContextCompat.getDrawable(layout.getContext(), R.drawable.no_drawable));
                }
                holder.layout.setBackgroundResource(themeIds.get(i));
                holder.selectMark.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    final class ThemeViewHolder {
        RingingMainLayout layout;
        ImageView selectMark;
    }

    /**
     * Looks up keys 1 to size in order and skips any that are missing, so the two entries give
     * [screenflash01, screenflash02]. With keys {1, 3}, only keys 1 and 2 would be looked up, and
     * 3 would not be listed.
     */
    private static List<Integer> loadThemeIds() {
        List<Integer> ids = new ArrayList<>();
        HashMap<Integer, Integer> themes = CallScreenThemeManager.themeDrawables;
        for (int index = 0; index < themes.size(); index++) {
            Integer id = themes.get(index + 1);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }
}
