/*
 * Process-wide listener for MoPub native ad loads on the call screen, holding a load state and the
 * last loaded ad. Each load result updates loadState (2 loaded, 3 failed, 0 after reset) and sends
 * the refresh broadcast, so receivers can read the new state. reset destroys both loader
 * references and the held ad.
 */
package com.obmeren.callflash;

import android.content.Context;
import android.content.Intent;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;

import java.util.concurrent.atomic.AtomicReference;

public class CallScreenNativeAdLoader implements MoPubNative.MoPubNativeNetworkListener {
    private static CallScreenNativeAdLoader instance = null;
    volatile int loadState;
    private Context context;
    AtomicReference<NativeAd> nativeAd = new AtomicReference<>();
    MoPubNative moPubNative;

    private CallScreenNativeAdLoader(Context context) {
        this.context = context;
        loadState = 0;
    }

    public static CallScreenNativeAdLoader getInstance(Context context) {
        synchronized (CallScreenNativeAdLoader.class) {
            if (instance == null) {
                // Keeps the application context, so the singleton does not hold on to an Activity.
                instance = new CallScreenNativeAdLoader(context.getApplicationContext());
            }
        }
        return instance;
    }

    private AtomicReference<MoPubNative> nativeLoader = new AtomicReference<>();

    public final void reset() {
        loadState = 0;
        MoPubNative loader = nativeLoader.getAndSet(null);
        if (loader != null) {
            loader.destroy();
        }
        if (moPubNative != null) {
            moPubNative.destroy();
            moPubNative = null;
        }
        NativeAd nativeAdValue = nativeAd.getAndSet(null);
        if (nativeAdValue != null) {
            nativeAdValue.destroy();
        }
    }

    public final void setNativeAd(NativeAd nativeAdValue) {
        // Replaces the held ad; in this class, only reset calls destroy on a held ad.
        nativeAd.getAndSet(nativeAdValue);
    }

    @Override
    public void onNativeLoad(NativeAd nativeAdValue) {
        loadState = 2;
        setNativeAd(nativeAdValue);
        sendRefreshBroadcast();
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        // reset runs first because it sets loadState to 0; the 3 written after it is the state
        // receivers see.
        reset();
        loadState = 3;
        sendRefreshBroadcast();
    }

    @Override
    public void onNativeContentLoad() {}

    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction("qr.code.barcode.reader.scanner.ACTION_REFRESH_RESULT_NATIVE_AD");
        context.sendBroadcast(intent);
    }
}
