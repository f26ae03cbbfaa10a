/*
 * Builds a floating menu whose image items are laid out on an arc by PathMenuLayout. Each item
 * gets a debounced click handler that, 500 ms later, either takes a screenshot or opens
 * CaptureActivity at the setting or scan page, and it notifies an optional item listener at once.
 * toggleMenu computes each child's target frame between fromDegrees and toDegrees, attaches an
 * expand or shrink animation, then flips the layout's expanded flag. When all animations end on a
 * collapsed menu, the layout hides and FloatManager's menu view goes GONE. setMenuIcons must run
 * first so toggleMenu has children to move; setAngleRange reshapes the arc.
 */
package com.google.zxing.client.android.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.camera.CameraManager;
import com.obmeren.common.utils.EventLogger;

public final class FloatMenuView extends FrameLayout {

    /**
     * Receives the tapped item's position, 0 to 3. It is called right after the delayed action is
     * posted, before that action runs.
     */
    public interface FloatMenuItemListener {
        void onItemClick(int index);
    }

    private static String TAG = "FloatWindowMenuView";

    /**
     * Shared with ClickDebounceListener, which reads and writes the last click time through this
     * context.
     */
    Context context;
    /**
     * Set by setMenuIcons by position. A shorter icon array leaves later fields holding items from
     * an earlier call.
     */
    ImageView firstItem;
    ImageView secondItem;
    ImageView thirdItem;
    private ImageView fourthItem;
    PathMenuLayout menuLayout;
    private FloatMenuItemListener menuItemListener;

    /**
     * Position decides the action: 0 takes a screenshot, 1 opens the setting page, 2 opens the
     * scan page.
     */
    final static int[] MENU_ICONS = new int[]{
            R.drawable.suspension_shortscreen_bg, R.drawable.suspension_main_page_bg,
            R.drawable.suspension_scan_page_bg};

    /**
     * The fourth entry, index 3, has no case in the click switch, so tapping it only reaches
     * menuItemListener.
     */
    final static int[] MENU_ICONS_WITH_AD = new int[]{
            R.drawable.suspension_shortscreen_bg, R.drawable.suspension_main_page_bg,
            R.drawable.suspension_scan_page_bg, R.drawable.suspension_ad_bg};

    public FloatMenuView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.float_view_menu, this);
        this.menuLayout = (PathMenuLayout) findViewById(R.id.item_layout);
        this.menuLayout.setOnListenerAllAnimationsEnd(new PathMenuLayout.OnAllAnimationsEndListener() {
            @Override
            public void onAllAnimationsEnd() {
                boolean menuLayoutIsCancellable = true;
                if (FloatMenuView.this.menuLayout != null) {
                    // toggleMenu flips expanded before its animations play, so false here means
                    // the menu has just finished collapsing.
                    menuLayoutIsCancellable = !FloatMenuView.this.menuLayout.expanded;
                }
                if (menuLayoutIsCancellable) {
                    // The layout turns INVISIBLE, so it keeps its size; the outer menu view goes GONE.
                    FloatMenuView.this.menuLayout.setVisibility(View.INVISIBLE);
                    // Hides whichever menu view FloatManager holds, which is null-checked because
                    // the manager may hold none.
                    FloatManager floatManager = FloatManager.getInstance(FloatMenuView.this.context);
                    FloatMenuView floatMenuView = floatManager.getMenuView();
                    if (floatMenuView != null) {
                        floatMenuView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Replaces all current children, so a second call does not add to the old items. iconIds must
     * not be null.
     */
    final void setMenuIcons(final int[] iconIds) {
        if (this.menuLayout != null) {
            this.menuLayout.removeAllViews();
        }
        int length = iconIds.length;
        for (int index = 0; index < length; ++index) {
            ImageView menuItemImage = new ImageView(this.context);
            menuItemImage.setImageResource(iconIds[index]);
            switch (index) {
                case 0:
                    this.firstItem = menuItemImage;
                    break;
                case 1:
                    this.secondItem = menuItemImage;
                    break;
                case 2:
                    this.thirdItem = menuItemImage;
                    break;
                case 3:
                    this.fourthItem = menuItemImage;
            }
            // A final copy of the loop index, which the anonymous listener captures so each item
            // knows its own position.
            final int itemIndex = index;
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // One Intent per click, filled in later by whichever delayed task runs.
                    final Intent intent = new Intent();
                    switch (itemIndex) {
                        case 0: {
                            // The Handler binds to the looper of the thread handling the click, so
                            // the task runs there after 500 ms.
                            Handler handler = new Handler();
                            Runnable menuClickScreenShotDelayedTask = new Runnable() {
                                @Override
                                public final void run() {
                                    CameraManager.getInstance(FloatMenuView.this.context).startScreenshot(FloatMenuView.this.context);
                                    Toast.makeText(FloatMenuView.this.context,
                                            FloatMenuView.this.context.getResources().getString(R.string.toast_is_screenshot),
                                            Toast.LENGTH_LONG).show();
                                    EventLogger.logEvent(FloatMenuView.this.context, "floating_window_screenshot");
                                }
                            };
                            handler.postDelayed(menuClickScreenShotDelayedTask, 500L);
                        }
                        break;
                        case 1: {
                            Handler handler2 = new Handler();
                            Runnable menuClickMainPageDelayedTask = new Runnable() {
                                @Override
                                public final void run() {
                                    intent.setClass(FloatMenuView.this.context, CaptureActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("need_to_setting_page", true);
                                    FloatMenuView.this.context.startActivity(intent);
                                    EventLogger.logEvent(FloatMenuView.this.context, "floating_window_setting");
                                }
                            };
                            handler2.postDelayed(menuClickMainPageDelayedTask, 500L);
                        }
                        break;
                        case 2: {
                            Handler handler3 = new Handler();
                            Runnable menuClickScanPageDelayedTask = new Runnable() {
                                @Override
                                public final void run() {
                                    intent.setClass(FloatMenuView.this.context, CaptureActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("need_to_scan_page", true);
                                    FloatMenuView.this.context.startActivity(intent);
                                    EventLogger.logEvent(FloatMenuView.this.context, "floating_window_scan");
                                }
                            };
                            handler3.postDelayed(menuClickScanPageDelayedTask, 500L);
                        }
                        break;
                    }
                    // Runs for every index, including 3, without waiting for the posted task.
                    if (null != FloatMenuView.this.menuItemListener) {
                        menuItemListener.onItemClick(itemIndex);
                    }
                }
            };
            if (this.menuLayout != null) {
                this.menuLayout.addView(menuItemImage);
            }
            menuItemImage.setClickable(true);
            // Any click within 300 ms of the previous accepted click on any menu item is dropped.
            menuItemImage.setOnClickListener(new ClickDebounceListener(this, clickListener));
        }
    }

    final public void setMenuVisibility(int visibilityType) {
        if (this.menuLayout != null) {
            this.menuLayout.setVisibility(visibilityType);
        }
    }

    /**
     * Stores the mode and animates every child toward its expanded or collapsed position. It does
     * nothing if the layout is missing.
     */
    public final void toggleMenu(int animationMode) {
        if (this.menuLayout != null) {
            PathMenuLayout layout = this.menuLayout;
            layout.animationMode = animationMode;
            int childCount = layout.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View child = layout.getChildAt(index);
                // Read before the flip at the end, so every child in this pass sees the same
                // state.
                boolean expanded = layout.expanded;
                layout.updateGeometry(layout.animationMode);
                // Expanded items move back to the center, collapsed ones out to the radius
                int radius = expanded ? 0 : layout.radius;
                int count = layout.getChildCount();
                // A full circle would otherwise put the last item on top of the first
                float perDegrees = Math.abs(layout.toDegrees - layout.fromDegrees) == 360.0F
                        ? (layout.toDegrees - layout.fromDegrees) / count
                        : (layout.toDegrees - layout.fromDegrees) / (count - 1);
                // With fromDegrees 0, toDegrees 90 and 3 children, perDegrees is 45, so items go
                // to 0, 45 and 90. A full 360 span with 4 children gives 90, so items go to 0, 90,
                // 180 and 270.
                Rect frame = PathMenuLayout.computeChildFrame(layout.centerX, layout.centerY, radius,
                        perDegrees * index + layout.fromDegrees, layout.childSize);
                // The animation translates the child by the offset from where it is now to its
                // target frame.
                int toXDelta = frame.left - child.getLeft();
                int toYDelta = frame.top - child.getTop();
                BaseInterpolator interpolator;
                // Overshoot is used only when expanding on API 22 and above. Shrinking, and older
                // APIs, use acceleration.
                if (Build.VERSION.SDK_INT >= 22) {
                    if (layout.expanded) {
                        interpolator = new AccelerateInterpolator();
                    } else {
                        interpolator = new OvershootInterpolator(1.5F);
                    }
                } else {
                    interpolator = new AccelerateInterpolator();
                }
                // Staggers each child's start by its index, the direction and the interpolator.
                long startOffset = PathMenuLayout.computeStartOffset(count, layout.expanded, index, interpolator);
                Animation animation;
                if (layout.expanded) {
                    animation = PathMenuLayout.createShrinkAnimation(toXDelta, toYDelta, startOffset, interpolator);
                } else {
                    animation = PathMenuLayout.createExpandAnimation(toXDelta, toYDelta, startOffset, interpolator);
                }
                // Only the child whose transformed order is last is flagged, so the listener can
                // tell when the final animation ends.
                boolean isLast = PathMenuLayout.getTransformedIndex(expanded, count, index) == count - 1;
                animation.setAnimationListener(new PathMenuLayout.ChildAnimationListener(layout, isLast));
                child.setAnimation(animation);
            }
            // Flipped synchronously after every animation is attached, which the
            // all-animations-end callback relies on.
            layout.expanded = !layout.expanded;
            layout.invalidate();
        }
    }

    /**
     * Always stores the mode, but recomputes geometry and requests layout only when either bound
     * actually changes.
     */
    public final void setAngleRange(float angleMin, float angleMax, int animationMode) {
        if (this.menuLayout != null) {
            PathMenuLayout layout = this.menuLayout;
            layout.animationMode = animationMode;
            if (layout.fromDegrees != angleMin || layout.toDegrees != angleMax) {
                layout.fromDegrees = angleMin;
                layout.toDegrees = angleMax;
                layout.updateGeometry(animationMode);
                layout.requestLayout();
            }
        }
    }

    public final void setFloatMenuItemListener(final FloatMenuItemListener menuItemListener) {
        this.menuItemListener = menuItemListener;
    }

    /**
     * Preference key for the last accepted click time, also read and written by
     * ClickDebounceListener.
     */
    static String PRE_CLICK_TIME_KEY = "pre_click_time";
}
