// Stand-in for Google Mobile Ads' start callback (the ad service is not rebuilt): the stand-in
// service never calls it.
package com.google.android.gms.internal.ads;

public final class SettingsInitCallback {
    public final MobileAdsSettingManager settings;

    public SettingsInitCallback(MobileAdsSettingManager settings) {
        this.settings = settings;
    }
}
