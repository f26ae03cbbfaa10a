/*
 * loadNativeAd reads the ad JSON from the local extras and builds a LocalStaticNativeAd from six
 * string fields. It checks that the ad has a title and a click URL, then reports success or
 * failure to the listener through a post to the main looper. Once loaded, the ad object handles
 * clicks itself. prepare puts one click listener on the whole view tree, and clear removes it.
 */
package com.mopub.nativeads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.Map;

/**
 * Custom event for a house ad. The ad content comes as JSON in the local extras under
 * "com_mopub_native_json"; nothing is fetched. Callbacks run on the main thread.
 */
public class LocalNativeAd extends CustomEventNative {
    private static final String TAG = "LocalNativeAd";

    static final String JSON_KEY = "com_mopub_native_json";

    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String MAIN_IMAGE = "mainimage";
    private static final String ICON_IMAGE = "iconimage";
    private static final String CTA_TEXT = "ctatext";
    private static final String CLICK_DESTINATION = "clk";

    @Override
    protected void loadNativeAd(final Context context, final CustomEventNativeListener customEventNativeListener, Map<String, Object> localExtras, Map<String, String> serverExtras, boolean isAdForHttps) {
        // Null extras or a missing key give a null json. String.valueOf turns that into the text
        // "null", which is not a JSON object, so the parse below throws and the load fails with a
        // configuration error.
        final Object json = localExtras != null ? localExtras.get(JSON_KEY) : null;
        final JSONObject jsonObject;
        try {
            // A JSONObject is used as is. Any other value is turned into text and parsed, so a
            // String holding JSON text also works.
            jsonObject = json instanceof JSONObject ? (JSONObject) json : new JSONObject(String.valueOf(json));
        } catch (Exception e) {
            postFailed(customEventNativeListener, NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // optString gives an empty string for a missing key, so absent fields arrive empty rather
        // than null. The renderer then skips them.
        final LocalStaticNativeAd ad = new LocalStaticNativeAd(context,
                jsonObject.optString(TITLE),
                jsonObject.optString(TEXT),
                jsonObject.optString(MAIN_IMAGE),
                jsonObject.optString(ICON_IMAGE),
                jsonObject.optString(CTA_TEXT),
                jsonObject.optString(CLICK_DESTINATION));
        // An ad without a title or a click target has nothing to show or open.
        if (TextUtils.isEmpty(ad.getTitle()) || TextUtils.isEmpty(ad.getClickDestinationUrl())) {
            postFailed(customEventNativeListener, NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Success is posted as well as failure, so the listener is called on the main thread only
        // after loadNativeAd has returned, whatever thread called it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                customEventNativeListener.onNativeAdLoaded(ad);
            }
        });
    }

    private static void postFailed(final CustomEventNativeListener listener, final NativeErrorCode errorCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeAdFailed(errorCode);
            }
        });
    }

    /**
     * The house ad itself: its texts and image URLs, read by LocalAdRender. A click anywhere on the
     * prepared view opens the click destination.
     */
    public static class LocalStaticNativeAd extends BaseNativeAd {
        private final Context mContext;
        private final String mTitle;
        private final String mText;
        private final String mMainImageUrl;
        private final String mIconImageUrl;
        private final String mCallToAction;
        private final String mClickDestinationUrl;

        LocalStaticNativeAd(Context context, String title, String text, String mainImageUrl,
                            String iconImageUrl, String callToAction, String clickDestinationUrl) {
            // The application context is kept so the ad holds no Activity. Because of that,
            // starting an activity from it needs FLAG_ACTIVITY_NEW_TASK, which is added when the
            // ad is clicked.
            mContext = context.getApplicationContext();
            mTitle = title;
            mText = text;
            mMainImageUrl = mainImageUrl;
            mIconImageUrl = iconImageUrl;
            mCallToAction = callToAction;
            mClickDestinationUrl = clickDestinationUrl;
        }

        public final String getTitle() {
            return mTitle;
        }

        public final String getText() {
            return mText;
        }

        public final String getMainImageUrl() {
            return mMainImageUrl;
        }

        public final String getIconImageUrl() {
            return mIconImageUrl;
        }

        public final String getCallToAction() {
            return mCallToAction;
        }

        public final String getClickDestinationUrl() {
            return mClickDestinationUrl;
        }

        private final View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is reported before the URL is opened, so it counts even when no app
                // can handle the URL.
                notifyAdClicked();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getClickDestinationUrl()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "no activity for " + getClickDestinationUrl());
                }
            }
        };

        @Override
        public void prepare(View view) {
            setClickListener(view, mClickListener);
            // The impression is reported as soon as a view is prepared, with no check that the
            // view is on screen.
            notifyAdImpressed();
        }

        @Override
        public void clear(View view) {
            // Walks the same tree as prepare with a null listener. A child added after prepare
            // never had the listener, and clearing it does nothing.
            setClickListener(view, null);
        }

        @Override
        public void destroy() {
        }

        /**
         * Sets the listener on the view and then, depth first, on every descendant. A child that
         * takes clicks itself, such as a button, therefore opens the destination too instead of
         * taking the click away. A null view is ignored.
         */
        private static void setClickListener(View view, View.OnClickListener listener) {
            if (view == null) {
                return;
            }
            view.setOnClickListener(listener);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    setClickListener(viewGroup.getChildAt(i), listener);
                }
            }
        }
    }
}
