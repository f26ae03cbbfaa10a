/*
 * Lists the kinds of ad network and the fixed ad placements. Each placement links a screen,
 * identified by the hash of its class name, to an ad unit id, a network type, a cache limit and a
 * view binder. AdManager uses placementId as the key for its loaders. It passes cacheLimit and
 * viewBinder into each new loader and switches on network to choose the loading path.
 */
package com.obmeren.common.ad;

import com.google.zxing.client.android.ExitActivity;
import com.google.zxing.client.android.ResultActivity;
import com.google.zxing.client.android.WebViewActivity;
import com.google.zxing.client.android.floatwindow.FloatAdActivity;

import app.battery.BatteryFragment;

import qr.code.barcode.reader.scanner.R;

public final class AdConstants {

  /**
   * AdManager's loadAd ignores BANNER; only NATIVE and INTERSTITIAL placements create loaders.
   */
  public enum AdNetworkType {
    NATIVE, INTERSTITIAL, BANNER
  }

  public enum AdPlacement {
    ////////////////////////// Below: Native Ad Placement ////////////////////////////
    ENUM_WEBVIEW_NATIVE(WebViewActivity.class.getName().hashCode(),
        "3d867355a4184a2ebcd185471637a5cc",
        AdNetworkType.NATIVE,
        0,
        new AdViewBinder(R.layout.webview_native_ad_view_base,
            0,
            R.id.ad_icon)),
    /**
     * A cacheLimit of 0 keeps no spare ad. Loaders still request one whenever their cache is
     * empty, because of the size==0 and limit==0 clause in their request checks.
     */
    ENUM_EXIT_NATIVE(ExitActivity.class.getName().hashCode(),
        "9104a066eb544238a489fd32e8ee0272",
        AdNetworkType.NATIVE,
        0,
        new AdViewBinder(R.layout.exit_native_ad_view_base,
            R.id.ad_image,
            R.id.ad_icon)),
    /**
     * A cacheLimit of 1 lets this placement keep one ad ready. After each load the loader asks for
     * more until the cache holds one.
     */
    ENUM_RESULT_NATIVE(ResultActivity.class.getName().hashCode(),
            "44c4881df5ec4861b3695eebf352cce4", AdNetworkType.NATIVE,
            1,
            new AdViewBinder(R.layout.result_native_ad_view_base,
                    R.id.ad_image,
                    0)),

    ENUM_MAIN_FRAGMENT_NATIVE(BatteryFragment.class.getName().hashCode(),
        "30169b4e0bce471483e2f4fc4ab7a893", AdNetworkType.NATIVE,
        1,
        new AdViewBinder(R.layout.aa_native_ad_view_base,
            R.id.ad_image,
            0)),
    ENUM_FLOAT_NATIVE(FloatAdActivity.class.getName().hashCode(),
        "61c2bb94e1344b429370e22327b8f2fc",
        AdNetworkType.NATIVE,
        0,
        new AdViewBinder(R.layout.native_ad_half_screen,
                R.id.ad_image,
                R.id.ad_icon)),


    /**
     * The semicolon ends the constant list so the fields and constructor below can follow.
     */
    ;

    public final AdNetworkType network;

    /**
     * Package-private and not final, unlike the other fields.
     */
    AdViewBinder viewBinder;

    /**
     * Used as the key for AdManager's loader maps and for the policy maps in QRScannerApplication.
     */
    public final String placementId;

    /**
     * String.hashCode of the fully qualified class name, so the value depends only on the class
     * name. Two names can still share a hash.
     */
    public final int activityHashCode;

    /**
     * Upper bound on cached ads per loader; 0 also stops fetchAd from posting a native refill
     * request.
     */
    final int cacheLimit;

    AdPlacement(int activityHashCode, String placementId, AdNetworkType network, int cacheLimit, AdViewBinder viewBinder) {
      this.activityHashCode = activityHashCode;
      this.placementId = placementId;
      this.network = network;
      this.viewBinder = viewBinder;
      this.cacheLimit = cacheLimit;
    }
  }
}
