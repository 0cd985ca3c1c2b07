// Stand-in for Google Mobile Ads' main-thread handler (the ad service is not rebuilt).
package com.google.android.gms.internal.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdsMainThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());
}
