/*
 * Shows the page whose address arrives in EXTRA_URL, which ResultActivity.openUrl sets, in a
 * WebView with JavaScript and DOM storage on. The client toggles the progress bar as pages start
 * and finish, and the chrome client feeds it progress and puts page titles in the toolbar. Back
 * walks the WebView history before leaving the activity. The ad slot is shown unless ads are
 * hidden, and in onDestroy it is released along with the WebView.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obmeren.ads.BaseAdActivity;
import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdListener;
import com.obmeren.intent.MainlandDetector;

/**
 * Shows the web page of a scanned link, with the web native ad under it.
 */
public class WebViewActivity extends BaseAdActivity {

  /**
   * The intent extra key holding the address to load.
   */
  static final String EXTRA_URL = "url";

  private WebView webView;
  private ProgressBar progressBar;
  private Toolbar toolbar;
  private final NativeAdSlot adSlot = new NativeAdSlot(this, AdConstants.AdPlacement.ENUM_WEBVIEW_NATIVE);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.title_web_page);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    progressBar = (ProgressBar) findViewById(R.id.pb_web);
    webView = (WebView) findViewById(R.id.web_view);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setBuiltInZoomControls(true);
    // Pinch zoom works without the on-screen zoom buttons.
    settings.setDisplayZoomControls(false);
    // Links keep opening in this page.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The bar reappears for every page start, including pages reached by following links.
        progressBar.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        // Empty titles are ignored, so the toolbar keeps the last real title or its initial one.
        if (!TextUtils.isEmpty(title)) {
          toolbar.setTitle(title);
        }
      }
    });

    String url = getIntent().getStringExtra(EXTRA_URL);
    // A missing or empty address loads nothing and leaves the page blank.
    if (!TextUtils.isEmpty(url)) {
      webView.loadUrl(url);
    }

    if (!MainlandDetector.shouldHideAds(this)) {
      adSlot.show((ViewGroup) findViewById(R.id.ad_container));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // The null check matters because onDestroy sets webView to null.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onDestroy() {
    adSlot.destroy();
    if (webView != null) {
      // After destroy the field is nulled, so onBackPressed no longer touches the destroyed view.
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public final int getAdSlot() {
    // Every instance returns the same value, derived from this class name's hash.
    return WebViewActivity.class.getName().hashCode();
  }

  @Override
  public final AdListener createAd(AdConstants.AdPlacement placement) {
    // Only the web native placement gets the slot's listener; any other placement gets null.
    if (placement == AdConstants.AdPlacement.ENUM_WEBVIEW_NATIVE) {
      return adSlot.adListener;
    }
    return null;
  }
}
