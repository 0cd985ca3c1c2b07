/*
 * Timer tick for the chords lesson. On the UI thread it counts seconds and updates the remaining
 * time, and once time is up it stops the timer and starts the hide animation.
 */
package com.quasatia.pianoquiz;

import java.util.TimerTask;

public class ChordsTimerTask extends TimerTask {
    public final xActivityLessonActionChords chords;

    public ChordsTimerTask(xActivityLessonActionChords chords) {
        this.chords = chords;
    }

    @Override
    public final void run() {
        chords.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                xActivityLessonActionChords activity = ChordsTimerTask.this.chords;
                // Example: with timerSeconds 10, the first tick shows 9 and the tenth shows 0; the
                // eleventh exceeds 10, stops the timer and resets the count.
                activity.elapsedSeconds = activity.elapsedSeconds + 1;
                if (activity.elapsedSeconds > activity.timerSeconds) {
                    activity.stopTimer();
                    activity.elapsedSeconds = 0;
                    activity.mainContent.startAnimation(activity.contentHideAnim);
                    return;
                }
                activity.setTimerText(activity.timerSeconds - activity.elapsedSeconds);
            }
        });
    }
}
