/*
 * Click handler that asks the home activity to open the lesson home screen for the "chords" lesson
 * key.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class ChordsButtonListener implements View.OnClickListener {
    
    public ChordsButtonListener(xActivityHome parentActivity) {
        super();
        home = parentActivity;
    }
    
    @Override
    public void onClick(View view) {
        home.openLessonHome("chords");
    }
    
    public final xActivityHome home;
    
}
