package com.google.zxing.client.android.floatwindow.jumpbean;

import android.animation.ValueAnimator;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;
import android.view.animation.Interpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Lifts one character and lets it fall back, once per loop. The character at position n starts
 * n steps after the first, so a row of them makes a wave.
 */
public final class JumpingBeansSpan extends SuperscriptSpan implements ValueAnimator.AnimatorUpdateListener {
    private final WeakReference<TextView> textViewRef;
    private final int loopDuration;
    private final int delay;
    private final float bounceRatio;
    private int shift;
    private ValueAnimator animator;

    public JumpingBeansSpan(TextView textView, int loopDuration, int position, int stepDuration, float bounceRatio) {
        this.textViewRef = new WeakReference<>(textView);
        this.loopDuration = loopDuration;
        this.delay = stepDuration * position;
        this.bounceRatio = bounceRatio;
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        startIfNeeded(textPaint.ascent());
        textPaint.baselineShift = shift;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        startIfNeeded(textPaint.ascent());
        textPaint.baselineShift = shift;
    }

    /**
     * The jump is half the text's ascent high; it is known only once the span is measured.
     */
    private void startIfNeeded(float ascent) {
        if (animator != null) {
            return;
        }
        shift = 0;
        animator = ValueAnimator.ofInt(0, (int) ascent / 2);
        animator.setDuration(loopDuration);
        animator.setStartDelay(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // Up and down within the first bounceRatio of the loop, then still.
                if (input > bounceRatio) {
                    return 0f;
                }
                return (float) Math.sin(Math.PI * input / bounceRatio);
            }
        });
        animator.addUpdateListener(this);
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        TextView textView = textViewRef.get();
        if (textView == null) {
            animation.cancel();
            return;
        }
        shift = (Integer) animation.getAnimatedValue();
        textView.invalidate();
    }
}
