package com.google.zxing.client.android.floatwindow;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.google.zxing.client.android.R;

/**
 * Lays its children out on an arc from fromDegrees to toDegrees around a centre that sits where
 * the floating icon is, for the icon's cell (animationMode, 1 to 9). Collapsed, every child sits
 * on the centre.
 */
public final class PathMenuLayout extends ViewGroup {

  public interface OnAllAnimationsEndListener {
    void onAllAnimationsEnd();
  }

  private static final long ANIMATION_DURATION = 300L;

  boolean expanded = false;
  int animationMode = 6;
  float fromDegrees = 90.0f;
  float toDegrees = 270.0f;
  int radius;
  int centerX;
  int centerY;
  int childSize;
  private int iconSize;
  private OnAllAnimationsEndListener allAnimationsEndListener;

  public PathMenuLayout(Context context) {
    this(context, null);
  }

  public PathMenuLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    radius = getResources().getDimensionPixelSize(R.dimen.float_menu_radius);
    childSize = getResources().getDimensionPixelSize(R.dimen.float_menu_child_size);
    iconSize = getResources().getDimensionPixelSize(R.dimen.float_icon_size);
    updateGeometry(animationMode);
  }

  public final void setOnListenerAllAnimationsEnd(OnAllAnimationsEndListener listener) {
    allAnimationsEndListener = listener;
  }

  /**
   * The side of the square the arc is drawn in, wide enough for a half circle of items.
   */
  private int getLayoutSize() {
    return radius * 2 + childSize;
  }

  /**
   * Puts the centre on the icon: at a corner for the corner cells, in the middle of an edge for
   * the edge cells.
   */
  final void updateGeometry(int animationMode) {
    int size = getLayoutSize();
    int near = iconSize / 2;
    int far = size - iconSize / 2;
    int middle = size / 2;
    switch (animationMode) {
      case 1:
        centerX = near;
        centerY = near;
        break;
      case 2:
        centerX = middle;
        centerY = near;
        break;
      case 3:
        centerX = far;
        centerY = near;
        break;
      case 4:
        centerX = near;
        centerY = middle;
        break;
      case 6:
        centerX = far;
        centerY = middle;
        break;
      case 7:
        centerX = near;
        centerY = far;
        break;
      case 8:
        centerX = middle;
        centerY = far;
        break;
      case 9:
        centerX = far;
        centerY = far;
        break;
      default:
        centerX = middle;
        centerY = middle;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int size = getLayoutSize();
    setMeasuredDimension(size, size);
    int childSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).measure(childSpec, childSpec);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int count = getChildCount();
    int childRadius = expanded ? radius : 0;
    float perDegrees = getPerDegrees(count);
    for (int i = 0; i < count; i++) {
      Rect frame = computeChildFrame(centerX, centerY, childRadius, fromDegrees + perDegrees * i, childSize);
      getChildAt(i).layout(frame.left, frame.top, frame.right, frame.bottom);
    }
  }

  private float getPerDegrees(int count) {
    if (Math.abs(toDegrees - fromDegrees) == 360.0f) {
      return (toDegrees - fromDegrees) / count;
    }
    return count > 1 ? (toDegrees - fromDegrees) / (count - 1) : 0.0f;
  }

  /**
   * A size x size frame centred on the point at radius and degrees from the centre (0 degrees
   * points right, 90 down).
   */
  static Rect computeChildFrame(int centerX, int centerY, int radius, float degrees, int size) {
    double angle = Math.toRadians(degrees);
    int childCenterX = (int) Math.round(centerX + radius * Math.cos(angle));
    int childCenterY = (int) Math.round(centerY + radius * Math.sin(angle));
    return new Rect(childCenterX - size / 2, childCenterY - size / 2,
        childCenterX - size / 2 + size, childCenterY - size / 2 + size);
  }

  /**
   * Staggers the children: the child at transformed index i starts after a share of the total
   * delay given by the interpolator.
   */
  static long computeStartOffset(int childCount, boolean expanded, int index, Interpolator interpolator) {
    long totalDelay = 30L * childCount;
    int transformedIndex = getTransformedIndex(expanded, childCount, index);
    float fraction = childCount > 0 ? (float) transformedIndex / childCount : 0.0f;
    return (long) (interpolator.getInterpolation(fraction) * totalDelay);
  }

  /**
   * Items fly out in order and come back in reverse order.
   */
  static int getTransformedIndex(boolean expanded, int count, int index) {
    if (expanded) {
      return count - 1 - index;
    }
    return index;
  }

  static Animation createExpandAnimation(int toXDelta, int toYDelta, long startOffset, Interpolator interpolator) {
    return createMoveAnimation(0.0f, 720.0f, toXDelta, toYDelta, startOffset, interpolator);
  }

  static Animation createShrinkAnimation(int toXDelta, int toYDelta, long startOffset, Interpolator interpolator) {
    return createMoveAnimation(0.0f, -720.0f, toXDelta, toYDelta, startOffset, interpolator);
  }

  private static Animation createMoveAnimation(float fromRotation, float toRotation, int toXDelta, int toYDelta,
                                               long startOffset, Interpolator interpolator) {
    AnimationSet animationSet = new AnimationSet(false);
    RotateAnimation rotate = new RotateAnimation(fromRotation, toRotation,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotate.setDuration(ANIMATION_DURATION);
    rotate.setStartOffset(startOffset);
    rotate.setInterpolator(interpolator);
    animationSet.addAnimation(rotate);
    TranslateAnimation translate = new TranslateAnimation(0.0f, toXDelta, 0.0f, toYDelta);
    translate.setDuration(ANIMATION_DURATION);
    translate.setStartOffset(startOffset);
    translate.setInterpolator(interpolator);
    animationSet.addAnimation(translate);
    animationSet.setFillAfter(true);
    return animationSet;
  }

  /**
   * When the last child's animation ends, the children are laid out again for the new state and
   * the listener is told.
   */
  static class ChildAnimationListener implements Animation.AnimationListener {
    private final PathMenuLayout layout;
    private final boolean isLast;

    ChildAnimationListener(PathMenuLayout layout, boolean isLast) {
      this.layout = layout;
      this.isLast = isLast;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      if (!isLast) {
        return;
      }
      // Posted, because a child's animation must not be cleared while it is being drawn.
      layout.post(new Runnable() {
        @Override
        public void run() {
          for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.clearAnimation();
          }
          layout.requestLayout();
          if (layout.allAnimationsEndListener != null) {
            layout.allAnimationsEndListener.onAllAnimationsEnd();
          }
        }
      });
    }
  }
}
