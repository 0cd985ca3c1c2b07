// Stand-in for Google Mobile Ads' status of a session without start functionality (the ad
// service is not rebuilt).
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.initialization.InitStatus;

public final class FallbackInitStatus implements InitStatus {
    public final MobileAdsSettingManager settings;

    public FallbackInitStatus(MobileAdsSettingManager settings) {
        this.settings = settings;
    }
}
