/*
 * Runnable that animates the launcher's progress bar from its current value to the given one over
 * 350 ms, then stores that value.
 */
package com.quasatia.pianoquiz;

import android.view.animation.Animation;
import android.widget.ProgressBar;

public class ProgressAnimator implements Runnable {
    public final xActivityLauncher launcher;
    public final int progress;

    public ProgressAnimator(xActivityLauncher launcher, int progress) {
        this.launcher = launcher;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Update progress
        Animation animation = new ProgressAnimation(launcher.progressBar, launcher.progressBar.getProgress(), progress);
        animation.setDuration(350);
        launcher.progressBar.startAnimation(animation);
        // Setting the target right away means the next ProgressAnimator reads this value from
        // getProgress and starts from it.
        launcher.progressBar.setProgress(progress);
    }

}
