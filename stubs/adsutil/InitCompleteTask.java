// Stand-in for Google Mobile Ads' completion task (the ad service is not rebuilt): hands the
// settings' status to the listener.
package adsutil;

import com.google.android.gms.internal.ads.d0_2;

import adsinit.InitCompleteListener;

public final class InitCompleteTask implements Runnable {
    public final d0_2 settings;
    public final InitCompleteListener listener;

    public InitCompleteTask(d0_2 settings, InitCompleteListener listener) {
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onComplete(settings.g);
    }
}
