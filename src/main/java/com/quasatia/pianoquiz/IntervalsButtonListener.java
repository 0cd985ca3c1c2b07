/*
 * Click handler that asks the home activity to open the lesson home screen for the "intervals"
 * lesson key.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class IntervalsButtonListener implements View.OnClickListener {
    
    public IntervalsButtonListener(xActivityHome parentActivity) {
        super();
        home = parentActivity;
    }
    
    @Override
    public void onClick(View view) {
        home.openLessonHome("intervals");
    }
    
    public final xActivityHome home;
    
}
