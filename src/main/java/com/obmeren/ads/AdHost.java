package com.obmeren.ads;

import com.obmeren.common.ad.AdConstants.AdPlacement;
import com.obmeren.common.ad.AdListener;

/**
 * This is the ad placement client interface which implemented by ad host: such as
 * {@link android.support.v4.app.Fragment} or {@link android.app.Activity}. It allows ad manager
 * to create actual ads of the placement.
 */
public interface AdHost {

    /**
     * Get an integer ad slot identifier from the caller. Ad placements whose slot matches this
     * identifier belong to this host.
     *
     * @return The ad slot identifier of this {@link AdHost}.
     */
    int getAdSlot();

    /**
     * Create the ad for the placement. The implementation of this interface is responsible to
     * initialize and create {@link AdListener} for ad fetching.
     *
     * @param placement The ad placement config.
     * @return The created ad listener.
     */
    AdListener createAd(AdPlacement placement);
}
