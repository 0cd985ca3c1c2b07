/*
 * Click handler that writes the "lsn_swptexit.f" flag file as true, clears prelaunchActive, and
 * starts the hide animation on the scales lesson's main content.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class ScalesSwipeExitListener implements View.OnClickListener {
    public final xActivityLessonActionScales scales;

    public ScalesSwipeExitListener(xActivityLessonActionScales scales) {
        this.scales = scales;
    }

    /**
     * Same steps as ScalesTimerExitListener; only the flag file name differs.
     */
    @Override
    public void onClick(View v) {
        scales.setFlagFile("lsn_swptexit.f", true);
        scales.prelaunchActive = false;
        scales.mainContent.startAnimation(scales.contentHideAnim);
    }
}
