// Stand-in for Google Mobile Ads' configuration flags (the ad service is not rebuilt): the start
// flag is off, as no start functionality is there.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class AdsFlags {
    public static final ConfigFlag<Boolean> initializationFlag = new ConfigFlag<Boolean>(Boolean.FALSE);

    public static void initialize(Context context) { }

    public <T> T get(ConfigFlag<T> flag) {
        return flag.value;
    }
}
