/*
 * Click handler that passes the exit button tap to exitLesson on the pitch lesson activity,
 * without checking the task state first.
 */
package com.quasatia.pianoquiz;

import android.view.View;

/**
 * Leaves the pitch lesson from its exit button.
 */
public class PitchExitButtonListener implements View.OnClickListener {
    public final xActivityLessonActionPitch activity;

    public PitchExitButtonListener(
            xActivityLessonActionPitch activity
    ) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.exitLesson();
    }
}
