package com.quasatia.pianoquiz;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.nio.charset.StandardCharsets;

/**
 * Application class. It holds the licence type ("trial" until the launch check or a restore sets
 * it) and the interstitial ad that the lessons show on exit.
 */
public final class xApplication extends Application {

    /** Set first in onCreate; CustomSettingsRegistry reads the files directory through it */
    public static xApplication instance = null;

    /** Google Play public key of the app (Base64); none is shipped, so no purchase verifies */
    public static final String playPublicKey = "";

    /** Interstitial ad unit of the app; none is shipped */
    public static final String interstitialAdUnitId = "";

    public boolean initialized = false;
    public String licenseType = "trial";
    public InterstitialAd interstitialAd = null;

    @Override
    public final void onCreate() {
        instance = this;
        super.onCreate();
        initialized = true;
    }

    public final String getLicenseType() {
        return licenseType;
    }

    public final void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public final byte[] getKeyBytes() {
        return playPublicKey.getBytes(StandardCharsets.UTF_8);
    }

    /** Requests an interstitial ad; a loaded one waits in interstitialAd until a lesson shows it */
    public final void loadInterstitialAd() {
        InterstitialAd.load(this, interstitialAdUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }
        });
    }
}
