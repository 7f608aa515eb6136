// Stand-in for the ad library's class of the same name: no ad is shown.
package com.dallavan.core;

import android.app.Activity;

/**
 * Keeps the interstitial settings; {@link #load()} and {@link #show()} do nothing.
 */
public class FullScreenAd {

    private final Activity activity;
    private boolean autoReload;
    private String adUnitId;
    private boolean showOnStart;

    private FullScreenAd(Activity activity) {
        this.activity = activity;
    }

    public static FullScreenAd create(Activity activity) {
        return new FullScreenAd(activity);
    }

    public FullScreenAd setAutoReload(boolean autoReload) {
        this.autoReload = autoReload;
        return this;
    }

    public FullScreenAd setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public FullScreenAd setShowOnStart(boolean showOnStart) {
        this.showOnStart = showOnStart;
        return this;
    }

    public void load() {
        // No ad to load.
    }

    public void show() {
        // No ad to show.
    }
}
