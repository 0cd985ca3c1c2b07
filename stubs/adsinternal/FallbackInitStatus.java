// Stand-in for Google Mobile Ads' status of a session without start functionality (the ad
// service is not rebuilt).
package adsinternal;

import com.google.android.gms.internal.ads.d0_2;

import adsinit.InitStatus;

public final class FallbackInitStatus implements InitStatus {
    public final d0_2 settings;

    public FallbackInitStatus(d0_2 settings) {
        this.settings = settings;
    }
}
