package com.quasatia.pianoquiz;

import java.util.TimerTask;

// Counts down the scales lesson timer
public class ScalesAnimationTask extends TimerTask {

    public final xActivityLessonActionScales scalesActivity;

    public ScalesAnimationTask(final xActivityLessonActionScales activity) {
        super();
        this.scalesActivity = activity;
    }

    @Override
    public final void run() {
        // TimerTask runs off the UI thread, so the counter and views are touched only inside
        // runOnUiThread.
        this.scalesActivity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ++ScalesAnimationTask.this.scalesActivity.timerElapsed;
                // Starting from 0 with timerSeconds 3, the text shows 2, 1, 0, and the fourth tick
                // stops the timer, resets the count and starts the hide animation.
                if (ScalesAnimationTask.this.scalesActivity.timerElapsed > ScalesAnimationTask.this.scalesActivity.timerSeconds) {
                    ScalesAnimationTask.this.scalesActivity.stopTimer();
                    ScalesAnimationTask.this.scalesActivity.timerElapsed = 0;
                    ScalesAnimationTask.this.scalesActivity.mainContent.startAnimation(ScalesAnimationTask.this.scalesActivity.contentHideAnim);
                } else {
                    ScalesAnimationTask.this.scalesActivity.updateTimerText(
                        ScalesAnimationTask.this.scalesActivity.timerSeconds -
                        ScalesAnimationTask.this.scalesActivity.timerElapsed);
                }
            }
        });
    }
}
