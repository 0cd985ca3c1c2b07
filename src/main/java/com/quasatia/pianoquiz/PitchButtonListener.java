/*
 * Click handler that asks the home activity to open the lesson home screen for the "pitch" lesson
 * key.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PitchButtonListener implements View.OnClickListener {
    
    public PitchButtonListener(xActivityHome parentActivity) {
        super();
        home = parentActivity;
    }
    
    @Override
    public void onClick(View view) {
        home.openLessonHome("pitch");
    }
    
    public final xActivityHome home;
    
}
