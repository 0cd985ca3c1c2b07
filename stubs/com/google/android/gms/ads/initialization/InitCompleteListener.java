// Stand-in for Google Mobile Ads' start listener (the ad service is not rebuilt).
package com.google.android.gms.ads.initialization;

public interface InitCompleteListener {
    void onComplete(InitStatus status);
}
