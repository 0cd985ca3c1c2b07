/*
 * Click handler that sets the "lsn_tpfrntsk_tmr.f" flag file, clears prelaunchActive, then starts
 * the scales content hide animation.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class ScalesTimerExitListener implements View.OnClickListener {
    public final xActivityLessonActionScales scales;

    public ScalesTimerExitListener(xActivityLessonActionScales scales) {
        this.scales = scales;
    }

    @Override
    public void onClick(View v) {
        scales.setFlagFile("lsn_tpfrntsk_tmr.f", true);
        scales.prelaunchActive = false;
        scales.mainContent.startAnimation(scales.contentHideAnim);
    }
}
