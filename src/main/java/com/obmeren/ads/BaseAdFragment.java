package com.obmeren.ads;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdManager;

/**
 * This is the base fragment for the fragment to request an ad. The fragment should extend this
 * class if it is going to request ads. Otherwise, just extend for {@link Fragment} directly.
 */
public abstract class BaseAdFragment extends Fragment implements AdHost {

    private AdHostManager adHostManager;

    protected Bundle extras = new Bundle();

    /**
     * The manager is fetched at construction, so the application instance must exist before any
     * subclass is created.
     */
    public BaseAdFragment() {
        // Get local ad host manager
        adHostManager = AdHostManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so the host is tracked only between the
        // two callbacks.
        super.onCreate(savedInstanceState);

        // Register this fragment as an ad host
        adHostManager.register(this);
    }

    @Override
    public void onDestroy() {
        // Should unregister the fragment if it gets destroyed
        // Otherwise, it may cause memory leak as it's being hold.
        adHostManager.unregister(this);

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Get ad from {@link AdManager}, our ad framework would check and pick up a valid ad to
     * return based current fetched ad list of the {@code placement}.
     *
     * @param placement The ad placement to request ad.
     * @return The ad picked by {@link AdManager}.
     */
    public final Object requestAd(AdConstants.AdPlacement placement) {
        // createAd runs on every request, so each call passes a newly built listener for the
        // placement.
        return AdManager.getInstance().fetchAd(placement, createAd(placement));
    }
}
