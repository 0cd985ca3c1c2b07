// Stand-in for Google Mobile Ads' start helper (the ad service is not rebuilt): does nothing.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class AdsInitializer {
    public static AdsInitializer instance = null;

    public void initialize(Context context, String appId) { }
}
