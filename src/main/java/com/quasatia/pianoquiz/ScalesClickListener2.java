package com.quasatia.pianoquiz;

import android.view.View;

public class ScalesClickListener2 implements View.OnClickListener{
    public final xActivityHome home;

    public ScalesClickListener2(xActivityHome home) { this.home = home; }

    /**
     * Passes the lesson key "scales" to the lesson home screen.
     */
    @Override
    public void onClick(View v) {
        home.openLessonHome("scales");
    }
}
