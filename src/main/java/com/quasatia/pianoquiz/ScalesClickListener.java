package com.quasatia.pianoquiz;

import android.view.View;

// Exits the scales lesson on click
public class ScalesClickListener implements View.OnClickListener {

    /**
     * Held for the listener's lifetime, so the listener must not outlive the activity.
     */
    public final xActivityLessonActionScales scalesActivity;

    public ScalesClickListener(final xActivityLessonActionScales activity) {
        super();
        this.scalesActivity = activity;
    }

    @Override
    public void onClick(View view) {
        this.scalesActivity.exitLesson();
    }
}
