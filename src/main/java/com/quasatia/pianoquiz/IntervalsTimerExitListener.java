/*
 * On click, sets the lsn_tpfrntsk_tmr.f flag file, marks the prelaunch screen as not visible and
 * starts the content hide animation.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class IntervalsTimerExitListener implements View.OnClickListener {

    public final xActivityLessonActionIntervals activity;

    public IntervalsTimerExitListener(xActivityLessonActionIntervals parentActivity) {
        activity = parentActivity;
    }

    @Override
    public void onClick(View v) {
        /** Store the dismissal flag */
        activity.setFlagFile("lsn_tpfrntsk_tmr.f", true);
        /** Hide prelaunch screen */
        activity.prelaunchVisible = false;
        // Runs the same animation as the swipe exit listener; the two listeners differ only in the
        // flag file name.
        activity.taskMainContent.startAnimation(activity.contentHideAnimation);
    }
}
