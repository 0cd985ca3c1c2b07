package com.quasatia.pianoquiz;

/**
 * Runs on the launcher's UI thread. From StartupTask (screen under 120 dpi): stops the launch on
 * the error screen. From LauncherBillingCallback (licence "full"): opens Home.
 */
public final class LaunchResultRunnable implements Runnable {
    public final xActivityLauncher launcher;
    public final LauncherBillingCallback callback;

    public LaunchResultRunnable(xActivityLauncher launcher) {
        this.launcher = launcher;
        this.callback = null;
    }

    public LaunchResultRunnable(LauncherBillingCallback callback) {
        this.launcher = callback.launcher;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (callback != null) {
            launcher.openHomeActivity();
            return;
        }
        launcher.openErrorActivity(launcher.getString(R.string.page_app_error_unsupported_screen_title));
        launcher.finish();
    }
}
