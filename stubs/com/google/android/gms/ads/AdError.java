// Stand-in for Google Mobile Ads' ad error (the ad service is not rebuilt).
package com.google.android.gms.ads;

public class AdError {
    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
