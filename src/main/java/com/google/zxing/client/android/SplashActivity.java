/*
 * Shows a splash screen for about one second and then finishes itself: onCreate posts message 0
 * with a 1000 ms delay to a handler that reaches the activity only through a weak reference. It
 * also shows the install-day count plus one and an underlined link built from an HTML anchor.
 * onDestroy clears pending messages, and the back key does nothing.
 */
package com.google.zxing.client.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.obmeren.intent.IntentUtils;

import java.lang.ref.WeakReference;

/**
 * <p>
 * The SplashActivity is responsible for presenting the logo/splash screen on startup.
 * </p>
 */
public class SplashActivity
    extends AppCompatActivity {

  private WeakActivityHandler handler;
  private TextView            daysText;

  {
    // The handler is built during construction, on the thread creating the activity, and binds to
    // that thread's looper.
    this.handler = new WeakActivityHandler(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.splash_layout);
    this.handler.sendEmptyMessageDelayed(0, 1000);
    this.daysText = (TextView) this.findViewById(R.id.tv_splash);
    // Shows the helper's count plus one, so a return of 0 displays 1.
    int days = (IntentUtils.getDaysSinceInstall(this)) + 1;
    this.daysText.setText(String.valueOf(days));
    Spanned spanned = Html.fromHtml(
        "<a href=\"https://docs.example/privacy-policy\">" +
            this.getString(R.string.privacy_policy_text2) +
            "</a>"
    );
    SpannableString spannableString = new SpannableString(spanned);
    UnderlineSpan span = new UnderlineSpan();
    // The span covers index 0 to the full length, underlining the whole link text.
    spannableString.setSpan(span, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView tvPrivacyPolicy = (TextView) this.findViewById(R.id.privacy_policy_text2);
    tvPrivacyPolicy.setText(spannableString);
    tvPrivacyPolicy.setLinkTextColor(this.getResources().getColor(R.color.color_black));
    // LinkMovementMethod makes the URLSpan produced by Html.fromHtml respond to taps.
    tvPrivacyPolicy.setMovementMethod( LinkMovementMethod.getInstance());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A null token removes every pending message, so finish() is not called on an already
    // destroyed activity.
    this.handler.removeCallbacksAndMessages(null);
  }

  /**
   * Empty body swallows the back key, so the splash cannot be dismissed early this way.
   */
  @Override
  public void onBackPressed() {
  }

  private static final class WeakActivityHandler extends Handler {
    /**
     * The weak reference keeps the queued delayed message from holding the activity in memory.
     */
    private final WeakReference<SplashActivity> activityRef;

    public WeakActivityHandler(SplashActivity activity) {
      this.activityRef = new WeakReference<SplashActivity>(activity);
    }

    @Override
    public final void handleMessage(Message message) {
      super.handleMessage(message);
      SplashActivity activity = activityRef.get();
      // The referent may already be collected, in which case the message is ignored.
      if (activity != null) {
        switch (message.what) {
          case 0:
            activity.finish();
            break;
        }
      }
    }
  }
}
