/*
 * Runs the launcher's startup steps. Mode 0 checks display density, loads the app settings and
 * looks for a local file named licv.f, advancing the progress bar as it goes. Any other mode
 * creates a BillingManager with the application's key and connects it to verify the license. Mode
 * 0 posts mode 1 to the UI thread when the file is present; without the file the home screen opens
 * directly. The launcher's started and initialized flags and the application's initialized flag
 * must be set, or mode 0 throws.
 */
package com.quasatia.pianoquiz;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.io.File;

public final class StartupTask implements Runnable {
    public final xActivityLauncher launcher;
    public final int mode;

    public StartupTask(xActivityLauncher launcher, int mode) {
        this.mode = mode;
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                xActivityLauncher activity = this.launcher;
                if (!activity.started) {
                    throw new RuntimeException("Class or instance is not initialized");
                } else {
                    Resources resources = activity.getResources();
                    // Screens below DENSITY_LOW (120 dpi) skip every later step and go straight to
                    // LaunchResultRunnable on the UI thread.
                    boolean isDensitySupported = (resources.getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_LOW);
                    if (!isDensitySupported) {
                        activity.runOnUiThread(new LaunchResultRunnable(activity));
                        return;
                    }
                    // Progress goes to 27 here, to 45 after the settings load, then to the bar
                    // maximum before the home screen opens.
                    activity.animateProgress(27);
                    xApplication xapp = activity.app;
                    if (!xapp.initialized) {
                        throw new RuntimeException("Class or instance is not initialized");
                    } else {
                        Context applicationContext = xapp.getApplicationContext();
                        if (!xapp.initialized) {
                            throw new RuntimeException("Class or instance is not initialized");
                        }
                        CustomSettingsRegistry.loadSettings(applicationContext, "app", new LessonSettings("app"));
                        activity.animateProgress(45);
                        if (!activity.initialized) {
                            throw new RuntimeException("Class or instance is not initialized");
                        } else {
                            File file = new File(activity.getApplicationContext().getFilesDir(), "licv.f");
                            boolean exists = file.exists();
                            boolean isValidFlagLocked = false;
                            // The file must exist, be a regular file and be readable; a directory
                            // or an unreadable file counts as absent.
                            if (exists && file.isFile() && file.canRead()) {
                                isValidFlagLocked = true;
                            }
                            if (!isValidFlagLocked) {
                                activity.animateProgress(activity.progressBar.getMax());
                                SystemClock.sleep(100);
                                activity.openHomeActivity();
                                return;
                            }
                            // The billing check then runs in mode 1 on the UI thread, and its
                            // callback finishes the launch.
                            activity.runOnUiThread(new StartupTask(activity, 1));
                            return;
                        }
                    }
                }
            default:
                xActivityLauncher launcherActivity = this.launcher;
                // The application's key bytes go to BillingManager for signature checks, and
                // LauncherBillingCallback receives every result.
                launcherActivity.launcherListener = new BillingManager(launcherActivity, ((xApplication) launcherActivity.getApplicationContext()).getKeyBytes(), new LauncherBillingCallback(launcherActivity));
                launcherActivity.launcherListener.connect();
                return;
        }
    }
}
