/*
 * Lets a wrapped click listener fire only when at least 300 ms have passed since the last accepted
 * click. The last click time is stored in preferences under FloatMenuView's shared key, so every
 * item wrapped this way shares one debounce window.
 */
package com.google.zxing.client.android.floatwindow;

import android.view.View;

import com.obmeren.common.utils.PreferenceUtils;

final class ClickDebounceListener implements View.OnClickListener {
    private final View.OnClickListener listener;
    private final FloatMenuView menuView;

    ClickDebounceListener(FloatMenuView menuView, View.OnClickListener listener) {
        this.menuView = menuView;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        long currentClicks = (long) PreferenceUtils.getValue(menuView.context, FloatMenuView.PRE_CLICK_TIME_KEY, 0L);
        long ret = System.currentTimeMillis() - currentClicks;
        // The stored default of 0 makes the first click's elapsed time huge, so it passes. A click
        // in the same millisecond as the stored time also passes. Every accepted click stores its
        // own time, even when no listener is wrapped.
        if (ret == 0L || ret >= 300L) {
            PreferenceUtils.putValue(menuView.context, FloatMenuView.PRE_CLICK_TIME_KEY, System.currentTimeMillis());
            if (this.listener != null) {
                this.listener.onClick(view);
            }
        }

    }
}
