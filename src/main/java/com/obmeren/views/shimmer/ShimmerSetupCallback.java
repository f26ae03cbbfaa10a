package com.obmeren.views.shimmer;

import android.view.View;

/**
 * Starts a waiting shimmer when its view has been set up, unless it has started meanwhile.
 */
public class ShimmerSetupCallback {

    private final ShimmerAnimator shimmer;
    private final Runnable startRunnable;

    public ShimmerSetupCallback(ShimmerAnimator shimmer, Runnable startRunnable) {
        this.shimmer = shimmer;
        this.startRunnable = startRunnable;
    }

    public void onSetupAnimation(View target) {
        if (shimmer.animator == null || !shimmer.animator.isRunning()) {
            startRunnable.run();
        }
    }
}
