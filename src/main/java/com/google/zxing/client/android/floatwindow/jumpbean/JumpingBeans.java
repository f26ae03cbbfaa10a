/*
 * Builds one JumpingBeansSpan per character in a range of a SpannableStringBuilder. It keeps the
 * resulting spans and a weak reference to the TextView showing them.
 */
package com.google.zxing.client.android.floatwindow.jumpbean;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 *
 * 跳动动画
 */
public final class JumpingBeans {
    public final JumpingBeansSpan[] spans;
    /**
     * A WeakReference does not keep the TextView from being garbage collected.
     */
    public final WeakReference<TextView> textViewRef;

    public final static class Builder {
        public int startIndex;
        public int endIndex;
        public final TextView textView;
        public CharSequence text;
        public float bounceRatio = 0.65F;
        public int loopDuration = 1300;
        public boolean repeatOnLoop;
        /**
         * -1 means unset. The first applySpans call fills it from loopDuration and keeps it for
         * later calls.
         */
        private int stepDuration = -1;

        public Builder(TextView textView) {
            this.textView = textView;
        }

        /**
         * endIndex must be greater than startIndex while stepDuration is unset, or the division
         * has a zero divisor.
         */
        public final JumpingBeansSpan[] applySpans(SpannableStringBuilder builder) {
            if (this.stepDuration == -1) {
                // Example: loopDuration 1300 over 5 characters gives 1300 / 15 = 86 ms per step,
                // using integer division.
                this.stepDuration = this.loopDuration / ((this.endIndex - this.startIndex) * 3);
            }

            JumpingBeansSpan[] spans = new JumpingBeansSpan[this.endIndex - this.startIndex];
            // Each span gets its position relative to startIndex, so the first animated character
            // is position 0.
            for (int index = this.startIndex; index < this.endIndex; ++index) {
                JumpingBeansSpan jumpingBeansSpan =
                        new JumpingBeansSpan(this.textView, this.loopDuration, index - this.startIndex, this.stepDuration,
                                this.bounceRatio);
                // Each span covers exactly one character and does not grow when text is inserted
                // at its edges.
                builder.setSpan(jumpingBeansSpan, index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans[index - this.startIndex] = jumpingBeansSpan;
            }
            return spans;
        }
    }

    public JumpingBeans(JumpingBeansSpan[] spans, TextView textView) {
        this.spans = spans;
        this.textViewRef = new WeakReference<>(textView);
    }
}
