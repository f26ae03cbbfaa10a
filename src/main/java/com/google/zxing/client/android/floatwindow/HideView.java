/*
 * Trash target shown while the floating icon is dragged: it inflates float_view_hide and switches
 * its icon between two drawables, each sized to a 56 dp square, with the label centred.
 */
package com.google.zxing.client.android.floatwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.client.android.R;
import com.google.zxing.client.android.DisplayUtils;

public final class HideView extends RelativeLayout {
  private Context context;
  private RelativeLayout hideLayout;
  private TextView hideText;
  private ImageView hideIcon;

  public HideView(Context context) {
    super(context);
    this.context = context;

    LayoutInflater.from(context).inflate(R.layout.float_view_hide, this);
    hideLayout = (RelativeLayout)findViewById(R.id.rl_hide);
    hideText = (TextView)findViewById(R.id.tv_hide);
    hideIcon = (ImageView)findViewById(R.id.iv_hide);
    updateIcon(false);
  }

  /**
   * true selects the normal drawable and false the pressed one, and the constructor starts with
   * the pressed one. Bounds are set only when a drawable was returned.
   */
  public final void updateIcon(boolean normal) {
    Drawable backDrawable;
    if (normal) {
      backDrawable = getResources().getDrawable(R.drawable.ic_suspension_time_normal);
    } else {
      backDrawable = getResources().getDrawable(R.drawable.ic_suspension_time_pressed);
    }

    if (backDrawable != null) {
      backDrawable.setBounds(0, 0, DisplayUtils.dpToPx(context, 56.0f), DisplayUtils.dpToPx(context, 56.0f));
    }

    hideIcon.setImageDrawable(backDrawable);
    hideText.setGravity(Gravity.CENTER);
  }
}
