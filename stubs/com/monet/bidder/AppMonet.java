// Stand-in for the AppMonet SDK's com.monet.bidder.AppMonet (header bidding for MoPub banners).
// There is no bid server here: init only logs, and addBids hands the view back without bids.
package com.monet.bidder;

import android.content.Context;
import android.util.Log;

import com.mopub.mobileads.MoPubView;

public class AppMonet {
    private static final String TAG = "AppMonet";

    private AppMonet() {
    }

    public static void init(Context context, AppMonetConfiguration configuration) {
        Log.i(TAG, "init: applicationId=" + configuration.applicationId
                + " disableBannerListener=" + configuration.disableBannerListener);
    }

    public static MoPubView addBids(MoPubView moPubView) {
        Log.v(TAG, "addBids: no bids");
        return moPubView;
    }
}
