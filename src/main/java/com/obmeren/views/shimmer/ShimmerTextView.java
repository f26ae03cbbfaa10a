/*
 * Draws its text through a LinearGradient shader while shimmering is set, and shifts that shader
 * by gradientX each time it draws. onSizeChanged rebuilds the gradient for the new width from the
 * current text colour at 40% of its alpha. On the first non-zero size it also marks the view set
 * up and calls the stored ShimmerSetupCallback, which is how a shimmer waiting for layout gets
 * started. Animators write gradientX and shimmering, and onDraw reads both.
 */
package com.obmeren.views.shimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import qr.code.barcode.reader.scanner.R;

/**
 * A TextView whose text, dimmed while it shimmers, a bright band sweeps across. The band is a
 * gradient shader one view wide that is moved by gradientX, from left of the text to past its
 * right end.
 */
public class ShimmerTextView extends TextView implements Shimmerable {

    private final Matrix gradientMatrix = new Matrix();
    private LinearGradient gradient;
    private float gradientX;
    private boolean shimmering;
    private boolean setUp;
    private ShimmerSetupCallback setupCallback;
    private int reflectionColor;

    public ShimmerTextView(Context context) {
        this(context, null);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        reflectionColor = context.getResources().getColor(R.color.shimmer_reflection_color);
    }

    @Override
    public boolean isSetUp() {
        return setUp;
    }

    @Override
    public void setAnimationSetupCallback(ShimmerSetupCallback callback) {
        setupCallback = callback;
    }

    public float getGradientX() {
        return gradientX;
    }

    public void setGradientX(float gradientX) {
        this.gradientX = gradientX;
        invalidate();
    }

    public void setShimmering(boolean shimmering) {
        this.shimmering = shimmering;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0) {
            return;
        }
        int textColor = getCurrentTextColor();
        // Integer arithmetic scales the alpha: an opaque text colour (alpha 255) gives 255 * 2 / 5
        // = 102.
        int dimColor = Color.argb(Color.alpha(textColor) * 2 / 5, Color.red(textColor),
                Color.green(textColor), Color.blue(textColor));
        // The gradient spans x from -w to 0, so its bright middle sits at -w/2 plus gradientX. For
        // w = 200, the band reaches the left edge at gradientX 100 and leaves the right edge at
        // 300. At the animator's end value of 400 it is far past the text, and CLAMP paints the
        // text in the dim end colour.
        gradient = new LinearGradient(-w, 0, 0, 0,
                new int[]{dimColor, reflectionColor, dimColor},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        // This drops the shader built for the old size; onDraw installs the new one when
        // shimmering.
        getPaint().setShader(null);
        // The setUp flag lets the callback fire only on the first non-zero size; a callback set
        // after that is never called from here.
        if (!setUp) {
            setUp = true;
            if (setupCallback != null) {
                setupCallback.onSetupAnimation(this);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // gradient stays null until the first non-zero size, so earlier draws use plain text even
        // while shimmering.
        if (shimmering && gradient != null) {
            gradientMatrix.setTranslate(gradientX, 0);
            gradient.setLocalMatrix(gradientMatrix);
            getPaint().setShader(gradient);
        } else {
            getPaint().setShader(null);
        }
        super.onDraw(canvas);
    }
}
