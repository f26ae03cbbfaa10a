/*
 * Shows a looping GIF in the call-screen preview image and makes the accept button bounce. The GIF
 * resource can be set before or after inflation ends. If setGifAnimBg runs first, onFinishInflate
 * applies the stored id. If it runs later, setGifAnimBg applies the id at once and also starts the
 * jump animation. jumpAnim is loaded only by the two-argument constructor, which is the one XML
 * inflation calls.
 */
package com.obmeren.callflash.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawableBuilder;

import qr.code.barcode.reader.scanner.R;

public class RingingMainLayout extends RelativeLayout {

  public RingingMainLayout(Context context) {
    super(context);
  }

  /**
   * Loaded once per view and reused each time setGifAnimBg starts the accept button's bounce.
   */
  private Animation jumpAnim;

  public RingingMainLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    jumpAnim = AnimationUtils.loadAnimation(context, R.anim.jump);
  }

  public RingingMainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public RingingMainLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * -1 means no GIF has been chosen, and onFinishInflate then leaves the preview image untouched.
   */
  private int gifResId = -1;

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    previewView = (ImageView) this.findViewById(R.id.call_screen_preview);
    // Covers setGifAnimBg being called before the child views existed; the stored id is decoded
    // now that the preview view can be found.
    if (gifResId != -1) {
      GifDrawableBuilder gifBuilder = new GifDrawableBuilder();
      gifBuilder.from(getContext().getResources(), gifResId);
      try {
        previewView.setImageDrawable(gifBuilder.build());
      } catch (IOException e) {
        // A GIF that fails to decode is only logged, and the preview keeps whatever drawable the
        // layout gave it.
        e.printStackTrace();
      }
    }
  }

  public ImageView previewView;

  public void setGifAnimBg(int gifResId) {
    this.gifResId = gifResId;
    // Before inflation finishes previewView is still null, so only the id is stored and
    // onFinishInflate shows the GIF later.
    if (previewView != null) {
      GifDrawableBuilder gifBuilder = new GifDrawableBuilder();
      gifBuilder.from(getContext().getResources(), this.gifResId);
      try {
        previewView.setImageDrawable(gifBuilder.build());
      } catch (IOException e) {
        e.printStackTrace();
      }
      View btn = this.findViewById(R.id.call_screen_accept);
      btn.startAnimation(jumpAnim);
    }
    // Runs whether or not the GIF was applied, so the layout's own background is replaced by
    // R.drawable.no_drawable in both cases.
    this.setBackgroundResource(R.drawable.no_drawable);
  }
}
