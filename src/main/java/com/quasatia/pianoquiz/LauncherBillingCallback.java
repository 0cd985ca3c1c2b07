/*
 * Launcher callback that ends the startup license check. It fills the progress bar, disconnects
 * the billing manager and records the license type on the application. It then either continues
 * the launch or opens the license error screen. Only onCancelled and onFinished act, and the other
 * callbacks do nothing.
 */
package com.quasatia.pianoquiz;

import android.os.SystemClock;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class LauncherBillingCallback implements BillingManager.BillingCallback {
    public final xActivityLauncher launcher;

    public LauncherBillingCallback(xActivityLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onCancelled() {
        xActivityLauncher activity = this.launcher;
        int max = activity.progressBar.getMax();
        activity.runOnUiThread(new com.quasatia.pianoquiz.ProgressAnimator(activity, max));
        // The 355 ms sleep blocks the calling thread while the posted progress animation runs on
        // the UI thread.
        SystemClock.sleep(355);
        this.launcher.launcherListener.disconnect();
        this.launcher.openLicenseError(true);
    }

    @Override
    public final void onPurchaseResult(boolean z, String str) {
    }

    @Override
    public final void onSkuDetails(u1.BillingResult billingResult, List<SkuDetails> list) {
    }

    @Override
    public final void onStatus(int i) {
    }

    @Override
    public final void onFinished(int status, String message) {
        String mode;
        xActivityLauncher activity = this.launcher;
        int max = activity.progressBar.getMax();
        activity.runOnUiThread(new com.quasatia.pianoquiz.ProgressAnimator(activity, max));
        SystemClock.sleep(355);
        this.launcher.launcherListener.disconnect();
        // Status 1 maps to validation_error, status 2 to full with the valid flag set, and any
        // other status, such as 3 for no purchase, to trial with the flag cleared.
        switch (status) {
            case 1:
                mode = "validation_error";
                break;
            case 2:
                this.launcher.setLicenseValidFlag(true);
                mode = "full";
                break;
            default:
                this.launcher.setLicenseValidFlag(false);
                mode = "trial";
                break;
        }
        ((xApplication) this.launcher.getApplicationContext()).setLicenseType(mode);
        // Only status 2 continues the launch through LaunchResultRunnable on the UI thread; every
        // other status opens the license error screen.
        if (status == 2) {
            xActivityLauncher current = this.launcher;
            if (mode == "full") {
                int fullMax = current.progressBar.getMax();
                current.runOnUiThread(new com.quasatia.pianoquiz.ProgressAnimator(current, fullMax));
                SystemClock.sleep(355);
                this.launcher.runOnUiThread(new LaunchResultRunnable(this));
            } else {
                int otherMax = current.progressBar.getMax();
                current.runOnUiThread(new com.quasatia.pianoquiz.ProgressAnimator(current, otherMax));
                SystemClock.sleep(355);
                SystemClock.sleep(100);
                this.launcher.openHomeActivity();
            }
        } else {
            this.launcher.openLicenseError(true);
        }
        // The launcher activity finishes on every path through onFinished.
        this.launcher.finish();
    }
}
