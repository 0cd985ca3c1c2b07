/*
 * On click, sets the lsn_swptexit.f flag file and swaps the prelaunch pages, hiding the
 * swipe-close page while showing the tap page.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class IntervalsPrelaunchNextListener implements View.OnClickListener {

    public final xActivityLessonActionIntervals activity;

    public IntervalsPrelaunchNextListener(xActivityLessonActionIntervals parentActivity) {
        activity = parentActivity;
    }

    @Override
    public void onClick(View v) {
        activity.setFlagFile("lsn_swptexit.f", true);
        // Both animations start in the same click, so the hide and the show run together.
        activity.prelaunchSwipeClosePage.startAnimation(activity.prelaunchHideAnimation);
        activity.prelaunchTapPage.startAnimation(activity.prelaunchShowAnimation);
    }

}
