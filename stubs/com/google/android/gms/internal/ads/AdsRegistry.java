// Stand-in for Google Mobile Ads' registry (the ad service is not rebuilt): holds the flags.
package com.google.android.gms.internal.ads;

public final class AdsRegistry {
    public static final AdsRegistry instance = new AdsRegistry();

    public final AdsFlags flags = new AdsFlags();
}
