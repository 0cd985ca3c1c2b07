/*
 * On click, sets the lsn_swptexit.f flag file, marks the prelaunch screen as not visible and
 * starts the hide animation on the activity's main task content.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class IntervalsSwipeExitListener implements View.OnClickListener {

    public final xActivityLessonActionIntervals activity;

    public IntervalsSwipeExitListener(xActivityLessonActionIntervals parentActivity) {
        activity = parentActivity;
    }

    @Override
    public void onClick(View v) {
        /** Store the dismissal flag */
        activity.setFlagFile("lsn_swptexit.f", true);
        /** Hide prelaunch screen */
        activity.prelaunchVisible = false;
        // prelaunchVisible is already false when the animation starts, so code that reads it
        // during the animation sees the screen as closed.
        activity.taskMainContent.startAnimation(activity.contentHideAnimation);
    }
}
