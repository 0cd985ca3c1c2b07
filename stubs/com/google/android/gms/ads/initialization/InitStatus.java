// Stand-in for Google Mobile Ads' start status (the ad service is not rebuilt).
package com.google.android.gms.ads.initialization;

public interface InitStatus {
}
