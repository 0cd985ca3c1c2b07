/*
 * Click listener that ends the scales lesson through the activity's exitLesson method; it holds
 * only the activity passed to its constructor.
 */
package com.quasatia.pianoquiz;

import android.view.View;

// Exits the scales lesson on click
public class ScalesExitButtonListener implements View.OnClickListener {

    public final xActivityLessonActionScales scalesActivity;

    public ScalesExitButtonListener(final xActivityLessonActionScales activity) {
        super();
        this.scalesActivity = activity;
    }

    @Override
    public void onClick(View view) {
        this.scalesActivity.exitLesson();
    }
}
