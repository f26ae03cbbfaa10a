/*
 * Draws the scan overlay. Each onDraw recomputes a centered square frame from the screen size,
 * dims the four bands around it, then paints yellow corner brackets and a thin border on top.
 * getFrame returns the rect from the last draw and is null before the first one.
 */
package com.google.zxing.client.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class OverlayView extends View {

  /**
   * Static, so it is shared by all instances and overwritten by each constructor.
   */
  private static float density;
  private final Paint paint;
  private Rect frame;
  private int cornerLength;
  private int edgeSize;
  private Context context;

  public OverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    density = context.getResources().getDisplayMetrics().density;
    // Corner arms are 40 dp long and edgeSize is 20 dp, of which a tenth (2 dp) becomes the border
    // width. At density 3.0 that gives 120 px arms and 6 px borders.
    cornerLength = (int) (40 * density);
    edgeSize = (int) (20 * density);
  }

  public Rect getFrame() {
    return frame;
  }

  // Darkens everything outside a centered square scan frame and draws its corners and border.
  @SuppressLint("DrawAllocation")
  @Override
  public void onDraw(Canvas canvas) {

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point screenResolution = new Point();
    display.getSize(screenResolution);
    // The side comes from the shorter screen dimension, taken before the action bar height is
    // subtracted.
    int length = Math.min(screenResolution.x, screenResolution.y);
    TypedValue typedValue = new TypedValue();
    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
        // The action bar height is removed from the height only, which moves the frame up and
        // shortens the bottom dimmed band.
        screenResolution.y -= TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
    }
    // The side is three quarters of the shorter dimension, clamped to 240..1200 px. On a 1080x1920
    // screen with a 168 px action bar, it is 810, left = (1080 - 810) / 2 = 135 and top = (1752 -
    // 810) / 3 = 314.
    length = length * 3 / 4;
    if (length < 240) {
        length = 240;
    } else if (length > 1200) {
        length = 1200;
    }
    int leftOffset = (screenResolution.x - length) / 2;
    int topOffset = (screenResolution.y - length) / 3;
    frame = new Rect(leftOffset, topOffset, leftOffset + length, length + topOffset);

    if (frame != null) {
      paint.setColor(0xff000000);

      // 0xc4 alpha (196 of 255) leaves the black about 77% opaque, so the camera image still shows
      // faintly outside the frame.
      paint.setAlpha(0xc4);
      // top
      canvas.drawRect(0, 0, screenResolution.x, frame.top, paint);
      // left
      canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
      //right
      canvas.drawRect(frame.right + 1, frame.top, screenResolution.x, frame.bottom + 1, paint);
      // bottom
      canvas.drawRect(0, frame.bottom + 1, screenResolution.x, screenResolution.y, paint);

      // Corner arms are a fixed 10 px thick, not scaled by density, and cornerLength px long, each
      // drawn inside the frame edges.
      paint.setColor(getResources().getColor(R.color.color_secondary_yellow));
      // top left corner
      canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + 10, paint);
      // Each corner is two rectangles, one horizontal and one vertical, meeting at the frame
      // corner.
      canvas.drawRect(frame.left, frame.top, frame.left + 10, frame.top + cornerLength, paint);

      // top right corner
      canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + 10, paint);
      canvas.drawRect(frame.right - 10, frame.top, frame.right, frame.top + cornerLength, paint);

      // bottom left corner
      canvas.drawRect(frame.left, frame.bottom - 10, frame.left + cornerLength, frame.bottom, paint);
      canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + 10, frame.bottom, paint);

      // bottom right corner
      canvas.drawRect(frame.right - cornerLength, frame.bottom - 10, frame.right, frame.bottom, paint);
      canvas.drawRect(frame.right - 10, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

      // left rect
      canvas.drawRect(frame.left, frame.top, frame.left + edgeSize / 10, frame.bottom, paint);
      // top rect
      canvas.drawRect(frame.left, frame.top, frame.right, frame.top + edgeSize / 10, paint);
      // right rect
      canvas.drawRect(frame.right - edgeSize / 10, frame.top, frame.right, frame.bottom, paint);
      // bottom rect
      canvas.drawRect(frame.left, frame.bottom - edgeSize / 10, frame.right, frame.bottom, paint);
    }

  }

}
