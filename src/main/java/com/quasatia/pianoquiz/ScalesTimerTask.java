/*
 * Each tick moves to the activity's UI thread and adds one second to its elapsed count. It then
 * either shows the seconds left or, once past the limit, stops the timer, resets the count and
 * starts the content-hide animation.
 */
package com.quasatia.pianoquiz;

import java.util.TimerTask;

// Counts down the scales lesson timer
public class ScalesTimerTask extends TimerTask {

    public final xActivityLessonActionScales scalesActivity;

    public ScalesTimerTask(final xActivityLessonActionScales activity) {
        super();
        this.scalesActivity = activity;
    }

    @Override
    public final void run() {
        // The elapsed count and the views are changed here on the UI thread, not on the Timer's
        // own thread.
        this.scalesActivity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ++ScalesTimerTask.this.scalesActivity.timerElapsed;
                // The test is strictly greater: with timerSeconds 30, ticks 1 to 30 show 29 down
                // to 0, and tick 31 ends the round.
                if (ScalesTimerTask.this.scalesActivity.timerElapsed > ScalesTimerTask.this.scalesActivity.timerSeconds) {
                    ScalesTimerTask.this.scalesActivity.stopTimer();
                    ScalesTimerTask.this.scalesActivity.timerElapsed = 0;
                    ScalesTimerTask.this.scalesActivity.mainContent.startAnimation(ScalesTimerTask.this.scalesActivity.contentHideAnim);
                } else {
                    ScalesTimerTask.this.scalesActivity.updateTimerText(
                        ScalesTimerTask.this.scalesActivity.timerSeconds -
                        ScalesTimerTask.this.scalesActivity.timerElapsed);
                }
            }
        });
    }
}
