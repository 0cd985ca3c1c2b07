/*
 * Click handler for the lesson home back button that finishes that activity and does nothing else.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class LessonHomeBackClickListener implements View.OnClickListener {
    public final xActivityLessonHome home;

    public LessonHomeBackClickListener(xActivityLessonHome home) {
        this.home = home;
    }

    @Override
    public void onClick(View view) {
        home.finish();
    }
}
