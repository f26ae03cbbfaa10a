/*
 * Builds an endless ObjectAnimator that moves the target's gradientX from 0 to twice the target's
 * width. It stores that animator in the shared ShimmerAnimator before starting it, which is how
 * ShimmerSetupCallback can tell a shimmer is already running. When the animator ends or is
 * cancelled, it clears the target's shimmering flag and asks for a redraw, so the plain text comes
 * back.
 */
package com.obmeren.views.shimmer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

/**
 * Starts the highlight moving across the view's text, pass after pass, until the animator is
 * cancelled.
 */
public class ShimmerStartRunnable implements Runnable {

    private final ShimmerAnimator shimmer;
    private final ShimmerTextView target;

    public ShimmerStartRunnable(ShimmerAnimator shimmer, ShimmerTextView target) {
        this.shimmer = shimmer;
        this.target = target;
    }

    @Override
    public void run() {
        target.setShimmering(true);
        // The end value is read from getWidth when run is called, so a run before layout gets 0
        // and the band stays still. The property name resolves to setGradientX, which invalidates
        // on every frame.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "gradientX", 0f, target.getWidth() * 2f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(shimmer.duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                target.setShimmering(false);
                target.postInvalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                target.setShimmering(false);
                target.postInvalidate();
            }
        });
        // This is stored before start so a check that runs while the animator is starting already
        // finds it.
        shimmer.animator = animator;
        animator.start();
    }
}
