/*
 * Redraws on a timer: each full onDraw ends by invalidating only the frame area after
 * ANIMATION_DELAY, which moves the scan line and shows new points. Result points come from another
 * thread into a synchronized list and are drained on each draw, so each point is drawn in one
 * frame only. When resultBitmap is set, the mask switches colour, the bitmap fills the frame and
 * no further redraw is scheduled. The preview size is read lazily from the camera and cached until
 * setCameraManager replaces the manager.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drawn over the camera preview: it dims everything outside the framing rectangle, marks its
 * corners, runs a scan line through it and shows the possible result points the decoder reports.
 */
public final class ViewfinderView extends View {

  /**
   * Milliseconds between animation redraws.
   */
  private static final long ANIMATION_DELAY = 80L;
  /**
   * Circle radius in pixels for each result point.
   */
  private static final int POINT_SIZE = 6;

  private CameraManager cameraManager;
  private final Paint paint;
  private final int maskColor;
  private final int resultColor;
  private final int frameColor;
  /**
   * Corner arm length and thickness come from 24 and 4 density-independent units, e.g. 48 and 8
   * pixels at density 2.
   */
  private final int cornerLength;
  private final int cornerWidth;
  /**
   * Stays in 0 to frame height - 1 because onDraw takes it modulo the height.
   */
  private int scanLineOffset;
  /**
   * Package-visible; any non-null value switches drawing to the still result image.
   */
  Bitmap resultBitmap;
  /**
   * Written by the decode thread through ResultPointAdder, read here while drawing.
   */
  final List<ResultPoint> resultPoints = Collections.synchronizedList(new ArrayList<ResultPoint>());
  /**
   * Null until the camera can report a preview size.
   */
  private Point previewSize;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    maskColor = getResources().getColor(R.color.viewfinder_mask);
    resultColor = getResources().getColor(R.color.viewfinder_result);
    frameColor = getResources().getColor(R.color.color_secondary_yellow);
    float density = getResources().getDisplayMetrics().density;
    cornerLength = (int) (24 * density);
    cornerWidth = (int) (4 * density);
  }

  public void setCameraManager(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
    // Cleared so that the next draw reads the size from the new camera.
    previewSize = null;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // These early returns skip the scheduled redraw, so the animation starts only when something
    // else invalidates the view.
    if (cameraManager == null) {
      return;
    }
    Rect frame = cameraManager.getFramingRect();
    if (frame == null) {
      return;
    }
    int width = getWidth();
    int height = getHeight();

    // Dim the outside of the frame
    paint.setColor(resultBitmap != null ? resultColor : maskColor);
    canvas.drawRect(0, 0, width, frame.top, paint);
    // The side strips end at frame.bottom + 1 and the right one starts at frame.right + 1, so the
    // frame's own edge row and column stay undimmed.
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, height, paint);

    if (resultBitmap != null) {
      // Alpha is set after setColor because setColor also replaces the alpha; the result image
      // draws translucent.
      paint.setAlpha(0xA0);
      canvas.drawBitmap(resultBitmap, null, frame, paint);
      // Returning here skips corners, scan line, points and the next redraw, so the result image
      // stays still.
      return;
    }

    // Corners
    paint.setColor(frameColor);
    canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
    canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
    canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
    canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
    canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
    canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
    canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
    canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

    // Scan line moving down through the frame
    scanLineOffset = (scanLineOffset + cornerWidth * 2) % Math.max(1, frame.height());
    int lineY = frame.top + scanLineOffset;
    // The line is 3 pixels thick (lineY - 1 to lineY + 2) and inset by the corner width on each
    // side.
    canvas.drawRect(frame.left + cornerWidth, lineY - 1, frame.right - cornerWidth, lineY + 2, paint);

    // Possible result points, mapped from the preview frame to the view
    List<ResultPoint> points;
    synchronized (resultPoints) {
      // The points are copied and cleared under the list lock, so points added while drawing wait
      // for the next frame and the lock is not held while drawing.
      points = new ArrayList<>(resultPoints);
      resultPoints.clear();
    }
    Point size = getPreviewSize();
    if (size != null && !points.isEmpty()) {
      // Rotated means preview and view differ in orientation. Example: with preview 1920x1080 in a
      // 1080x1920 view, point (960, 270) maps to x = (1 - 270/1080) * 1080 = 810 and y = 960/1920
      // * 1920 = 960.
      boolean rotated = (size.x > size.y) != (width > height);
      for (ResultPoint point : points) {
        float x;
        float y;
        if (rotated) {
          x = (1f - point.getY() / size.y) * width;
          y = point.getX() / size.x * height;
        } else {
          x = point.getX() / size.x * width;
          y = point.getY() / size.y * height;
        }
        canvas.drawCircle(x, y, POINT_SIZE, paint);
      }
    }

    // Only the frame rectangle is invalidated, since nothing outside it moves.
    postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
  }

  private Point getPreviewSize() {
    // The camera is asked only once cameraHolder exists. A RuntimeException from getParameters
    // leaves the cache null, so the next draw tries again.
    if (previewSize == null && cameraManager.cameraHolder != null) {
      try {
        Camera.Size size =
            cameraManager.cameraHolder.camera.getParameters().getPreviewSize();
        if (size != null) {
          previewSize = new Point(size.width, size.height);
        }
      } catch (RuntimeException e) {
        // no preview size yet
      }
    }
    return previewSize;
  }
}
