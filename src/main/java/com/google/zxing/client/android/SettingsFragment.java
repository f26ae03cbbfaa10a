/*
 * Builds the scanner settings list: onCreatePreferences inflates R.xml.preferences, then gives
 * each of eight preferences a change listener that logs an analytics event and accepts the change
 * by returning true. The checkboxes log only when switched on, the country list logs every new
 * value, and the float window checkbox logs both ways. That checkbox is seeded from FloatManager's
 * showing state and, when toggled, shows or hides the floating window, first offering a dialog
 * that leads to the overlay settings when permission is missing. The shared-preference callback
 * only warns when no activity is attached.
 */
package com.google.zxing.client.android;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;

import com.google.zxing.client.android.floatwindow.FloatManager;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.intent.IntentUtils;

public final class SettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = SettingsFragment.class.getSimpleName();

  public static SettingsFragment newInstance() {
    return new SettingsFragment();
  }

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Precondition: the base fragment must have created its PreferenceManager before this runs,
    // otherwise inflation below has nothing to work with.
    if (getPreferenceManager() == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }

    // The stored screen is replaced only when the new one differs, and result records whether a
    // swap happened.
    PreferenceScreen newScreen = getPreferenceManager().inflateFromResource(
        getPreferenceManager().getContext(), R.xml.preferences, getPreferenceScreen());

    PreferenceManager preferenceManager = getPreferenceManager();
    boolean result;
    // Compares references, not contents: a freshly inflated screen is a different object from the
    // stored one.
    if (newScreen != preferenceManager.getPreferenceScreen()) {
      result = true;
    }
    else{
      result = false;
    }

    // After a swap to a non-null screen, setPreferenceScreen detaches the old one and binds the
    // new one.
    if (result) {
      if(newScreen != null) {
        setPreferenceScreen(newScreen);
      }
    }

    // Each key must exist in R.xml.preferences with the matching preference type; a missing key
    // gives null and fails on the listener call, a wrong type fails the cast.
    CheckBoxPreference autoFocusPreference = (CheckBoxPreference) findPreference("preferences_auto_focus");
    autoFocusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // A CheckBoxPreference delivers its new state as a Boolean, which is unboxed for the test;
        // returning true lets the new value be saved.
        Boolean checked = (Boolean) newValue;
        if (checked){
          EventLogger.logEvent(getActivity(), "setting_touch");
        }
        return true;
      }
    });
    CheckBoxPreference invertScanPreference = (CheckBoxPreference) findPreference("preferences_invert_scan");
    invertScanPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean checked = (Boolean) newValue;
        if (checked){
          EventLogger.logEvent(getActivity(), "setting_invert");
        }
        return true;
      }
    });
    CheckBoxPreference playBeepPreference = (CheckBoxPreference) findPreference("preferences_play_beep");
    playBeepPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean checked = (Boolean) newValue;
        if (checked){
          EventLogger.logEvent(getActivity(), "setting_beep");
        }
        return true;
      }
    });
    CheckBoxPreference vibratePreference = (CheckBoxPreference) findPreference("preferences_vibrate");
    vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean checked = (Boolean) newValue;
        if (checked){
          EventLogger.logEvent(getActivity(), "setting_vibrate");
        }
        return true;
      }
    });
    ListPreference searchCountryPreference = (ListPreference) findPreference("preferences_search_country");
    searchCountryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The event name is built from the chosen entry value, so a value "DE" is logged as
        // "setting_DE".
        EventLogger.logEvent(getActivity(), "setting_" + newValue.toString());
        return true;
      }
    });
    CheckBoxPreference autoOpenPreference = (CheckBoxPreference) findPreference("preferences_auto_open_web");
    autoOpenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean checked = (Boolean) newValue;
        if (checked){
          EventLogger.logEvent(getActivity(), "setting_auto_open_web");
        }
        return true;
      }
    });
    CheckBoxPreference touchFocusPreference = (CheckBoxPreference) findPreference("preferences_touch_focus");
    touchFocusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean checked = (Boolean) newValue;
        if (checked){
          EventLogger.logEvent(getActivity(), "setting_touch_focus");
        }
        return true;
      }
    });
    CheckBoxPreference floatWindowPreference = (CheckBoxPreference) findPreference("preferences_float_window");
    // The checkbox is set from whether the window is actually showing, not from the stored value,
    // so it matches a window closed elsewhere.
    floatWindowPreference.setChecked(FloatManager.getInstance(getActivity().getApplicationContext()).isShowing());
    floatWindowPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean isOpen = (Boolean) newValue;
        if (isOpen) {
          EventLogger.logEvent(getActivity(), "floating_window_open");
          FloatManager.getInstance(getActivity().getApplicationContext());
          // Without overlay permission the window is not shown here; the change is still accepted,
          // so the checkbox reads on while the user is sent to grant permission.
          if (!FloatManager.hasOverlayPermission(getActivity())) {
            // Inflated with the application context and no parent; if inflation yields null no
            // dialog is shown.
            View dialogView = View.inflate(getActivity().getApplicationContext(), R.layout.request_alert_window_dialog, null);
            if (dialogView != null) {
              final Dialog dialog = IntentUtils.showCenteredDialog(getActivity(), dialogView);

              View tvConfirm = dialogView.findViewById(R.id.tv_confirm);
              tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  IntentUtils.openOverlaySettings(getActivity());
                  // The dialog is cancelled right after the overlay settings screen is launched,
                  // so it is gone when the user returns.
                  dialog.cancel();
                }
              });
            }
          } else {
            // Permission is already held, so the window is shown directly with the application
            // context, which outlives this fragment.
            FloatManager.getInstance(getActivity().getApplicationContext())
                .showFloatWindow(getActivity().getApplicationContext());
          }
        } else {
          EventLogger.logEvent(getActivity(), "floating_window_close");
          FloatManager floatManager = FloatManager.getInstance(getActivity().getApplicationContext());
          // Turning the checkbox off hides the window through the shared FloatManager instance.
          floatManager.hideFloatWindow();
        }

        return true;
      }
    });
  }

  @Override
  public final void onResume() {
    super.onResume();
  }

  @Override
  public final void onPause() {
    super.onPause();
  }


  @Override
  public final void onDestroy() {
    // Detaches this fragment as a shared-preference listener before the base teardown runs.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only logs; no preference change is acted on here.
    if (getActivity() == null) {
      Log.w(TAG, "onSharedPreferenceChanged called before activity starts.");
    }
  }
}
