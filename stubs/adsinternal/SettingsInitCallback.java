// Stand-in for Google Mobile Ads' start callback (the ad service is not rebuilt): the stand-in
// service never calls it.
package adsinternal;

import com.google.android.gms.internal.ads.d0_2;

public final class SettingsInitCallback {
    public final d0_2 settings;

    public SettingsInitCallback(d0_2 settings) {
        this.settings = settings;
    }
}
