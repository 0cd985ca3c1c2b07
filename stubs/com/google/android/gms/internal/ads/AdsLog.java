// Stand-in for Google Mobile Ads' logger (the ad service is not rebuilt): writes to the Android log.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class AdsLog {
    public static void warn(String message) {
        Log.w("Ads", message);
    }

    public static void error(String message, Throwable t) {
        Log.e("Ads", message, t);
    }
}
