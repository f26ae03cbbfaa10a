package com.obmeren.views.shimmer;

import android.animation.ObjectAnimator;

/**
 * One shimmer: how long a pass of the highlight across the text takes, and the animator running
 * it (null until started).
 */
public class ShimmerAnimator {

    public long duration = 1000L;
    public ObjectAnimator animator;
}
