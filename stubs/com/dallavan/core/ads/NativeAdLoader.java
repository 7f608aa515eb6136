// Stand-in for the ad library's class of the same name: no ad is shown.
package com.dallavan.core.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Keeps the native ad settings; {@link #load()} does nothing, so the container stays as it is.
 */
public class NativeAdLoader {

    private final Activity activity;
    private ViewGroup container;
    private int layoutRes;
    private String adUnitId;

    public NativeAdLoader(Activity activity) {
        this.activity = activity;
    }

    public NativeAdLoader setContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    public NativeAdLoader setLayout(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public NativeAdLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public NativeAdLoader build() {
        return this;
    }

    public void load() {
        // No ad to load.
    }
}
