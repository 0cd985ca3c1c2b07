/*
 * Animation that moves a ProgressBar from a start value to an end value by setting its progress on
 * each frame, without transforming the view itself.
 */
package com.quasatia.pianoquiz;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public final class ProgressAnimation extends Animation {
    public ProgressBar progressBar;

    public float startProgress;
    public float endProgress;

    public ProgressAnimation(
            ProgressBar progressBar,
            float startProgress,
            float progress) {
        super();
        this.progressBar = progressBar;
        this.startProgress = startProgress;
        this.endProgress = progress;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        float progress;

        // Linear interpolation over the possibly eased time fraction: start 20, end 80 and time
        // 0.5 give 50. The int cast truncates, so 49.9 shows as 49.
        progress = startProgress + (endProgress - startProgress) * interpolatedTime;

        progressBar.setProgress((int) progress);
    }
}
