/*
 * On click, opens the lesson home for the "scales" lesson key.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class ScalesButtonListener implements View.OnClickListener{
    public final xActivityHome home;

    public ScalesButtonListener(xActivityHome home) { this.home = home; }

    @Override
    public void onClick(View v) {
        home.openLessonHome("scales");
    }
}
