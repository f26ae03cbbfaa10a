package com.obmeren.common.ad;

/**
 * Ad Callback
 */
public class AdListener {
  /**
   * Ad loaded successfully
   */
  public void onAdLoaded() {
  }

  /**
   * Ad failed to load
   */
  public void onAdFailed(int code) {
  }

  /**
   * Content is loaded
   */
  public void onContentLoaded() {
  }
}
