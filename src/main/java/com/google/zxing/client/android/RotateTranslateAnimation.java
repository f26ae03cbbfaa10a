package com.google.zxing.client.android;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class RotateTranslateAnimation extends Animation {
    private float startX;
    private float endX;
    private float startY;
    private float endY;
    private float pivotX;
    private float pivotY;
    private int startXType = ABSOLUTE;
    private int endXType = ABSOLUTE;
    private int startYType = ABSOLUTE;
    private int endYType = ABSOLUTE;
    private float startXValue = 0.0f;
    private float endXValue = 0.0f;
    private float startYValue = 0.0f;
    private float endYValue = 0.0f;
    private int pivotXType = ABSOLUTE;
    private int pivotYType = ABSOLUTE;
    private float pivotXValue = 0.0f;
    private float pivotYValue = 0.0f;
    private float fromDegrees;
    private float toDegrees;

    public RotateTranslateAnimation(float endX, float endY, float fromDegrees) {
        startXValue = 0;
        endXValue = endX;
        startYValue = 0;
        endYValue = endY;
        startXType = ABSOLUTE;
        endXType = ABSOLUTE;
        startYType = ABSOLUTE;
        endYType = ABSOLUTE;
        this.fromDegrees = fromDegrees;
        this.toDegrees = 720;
        pivotXValue = 0.5f;
        pivotXType = RELATIVE_TO_SELF;
        pivotYValue = 0.5f;
        pivotYType = RELATIVE_TO_SELF;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);

        Matrix matrix = t.getMatrix();

        if (pivotX == 0.0f && pivotY == 0.0f) {
            matrix.setRotate(degrees);
        } else {
            matrix.setRotate(degrees, pivotX, pivotY);
        }

        float newX = startX;
        float newY = startY;

        newX = (startX != endX) ? (startX + ((endX - startX) * interpolatedTime)) : newX;
        newY = (startY != endY) ? (startY + ((endY - startY) * interpolatedTime)) : newY;
        t.getMatrix().postTranslate(newX, newY);
    }

    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        startX = resolveSize(startXType, startXValue, width, parentWidth);
        endX = resolveSize(endXType, endXValue, width, parentWidth);
        startY = resolveSize(startYType, startYValue, height, parentHeight);
        endY = resolveSize(endYType, endYValue, height, parentHeight);
        pivotX = resolveSize(pivotXType, pivotXValue, width, parentWidth);
        pivotY = resolveSize(pivotYType, pivotYValue, height, parentHeight);
    }
}
