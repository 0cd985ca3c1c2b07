/*
 * On click, sets the flag file "lsn_swptexit.f" to true through the scales activity. It then runs
 * prelaunchHideAnim on the swipe-to-close view and prelaunchShowAnim on the tap-to-switch view.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class ScalesPrelaunchNextListener implements View.OnClickListener {
    public final xActivityLessonActionScales scales;

    public ScalesPrelaunchNextListener(xActivityLessonActionScales scales) {
        this.scales = scales;
    }

    @Override
    public void onClick(View v) {
        scales.setFlagFile("lsn_swptexit.f", true);

        scales.prelaunchSwipeToClose.startAnimation(scales.prelaunchHideAnim);
        scales.prelaunchTapToSwitch.startAnimation(scales.prelaunchShowAnim);
    }
}
