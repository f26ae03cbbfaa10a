package com.obmeren.ads;

import android.content.Context;

import com.obmeren.QRScannerApplication;
import com.obmeren.common.ad.AdConstants.AdPlacement;
import com.obmeren.common.ad.AdManager;
import com.obmeren.common.ad.BannerAd;
import com.obmeren.common.ad.InterstitialAdLoader;
import com.obmeren.common.ad.NativeAdLoader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class keeps track of the registered ad hosts. When a host is unregistered, the listeners
 * of its placements in {@link AdManager} are detached.
 */
public final class AdHostManager {

    public static AdHostManager instance;

    private Set<AdHost> hosts;
    private Context appContext;

    private AdManager adRegistry;

    private AdHostManager(Context context) {
        // Each single add, contains or remove call is synchronized on the set's own lock.
        hosts = Collections.synchronizedSet(new HashSet<AdHost>());
        this.appContext = context;
        adRegistry = AdManager.getInstance();
    }

    /**
     * Returns the shared instance, created with the application context.
     */
    public static AdHostManager getInstance() {
        // Created lazily on first call, from the application instance's context.
        if (instance == null) {
            instance = new AdHostManager(QRScannerApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Register an ad client.
     */
    public final void register(AdHost host) {
        hosts.add(host);
    }

    /**
     * Unregister an ad client. The listeners of the client's placements are detached.
     * @param host The client to unregister
     */
    public final void unregister(AdHost host) {
        // Unknown or already removed hosts are ignored, so a second unregister does nothing.
        if (hosts.contains(host)) {
            hosts.remove(host);

            for (AdPlacement placement : AdPlacement.values()) {
                // A placement belongs to the host whose ad slot equals its activityHashCode. Only
                // the listener is cleared; the ad object stays in AdManager.
                if (placement.activityHashCode == host.getAdSlot()) {
                    // This client owns the placement, detach its listener
                    if (placement != null) {
                        switch (placement.network) {
                            case BANNER: {
                                BannerAd bannerAd = adRegistry.bannerAds.get(placement.placementId);
                                if (bannerAd != null) {
                                    bannerAd.listener = null;
                                }
                                break;
                            }
                            case NATIVE: {
                                NativeAdLoader adLoader = adRegistry.nativeAds.get(placement.placementId);
                                if (adLoader != null) {
                                    adLoader.listener = null;
                                }
                                break;
                            }
                            case INTERSTITIAL: {
                                InterstitialAdLoader adLoader = adRegistry.interstitialAds.get(placement.placementId);
                                if (adLoader != null) {
                                    adLoader.listener = null;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}
