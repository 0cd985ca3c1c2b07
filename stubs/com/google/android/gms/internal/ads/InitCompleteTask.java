// Stand-in for Google Mobile Ads' completion task (the ad service is not rebuilt): hands the
// settings' status to the listener.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.initialization.InitCompleteListener;

public final class InitCompleteTask implements Runnable {
    public final MobileAdsSettingManager settings;
    public final InitCompleteListener listener;

    public InitCompleteTask(MobileAdsSettingManager settings, InitCompleteListener listener) {
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onComplete(settings.initStatus);
    }
}
