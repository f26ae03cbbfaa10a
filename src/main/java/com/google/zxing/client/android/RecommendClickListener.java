/*
 * Click handler for one recommended app's toolbar icon. On click it opens that app's stored market
 * URI with ACTION_VIEW through the hosting activity's application context, and only logs the
 * failure when no app can handle the URI.
 */
package com.google.zxing.client.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.obmeren.entity.RecommendAppInfo;

/**
 * Opens the market page of the recommended app when its menu icon is clicked.
 */
final class RecommendClickListener implements View.OnClickListener {
    /**
     * The app this listener was built for; it stays fixed even as the toolbar icon rotates to
     * other apps.
     */
    private final RecommendAppInfo appInfo;
    private final SettingFragment settingFragment;

    RecommendClickListener(SettingFragment settingFragment, RecommendAppInfo appInfo) {
        this.settingFragment = settingFragment;
        this.appInfo = appInfo;
    }

    @Override
    public void onClick(View v) {
        Uri marketUri = Uri.parse(appInfo.mMarketUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        // The application context is not an activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            settingFragment.getActivity().getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

}
