/*
 * A tap on the chords lesson's exit button is passed on to finishLesson of the activity held from
 * construction.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class ChordsExitButtonListener implements View.OnClickListener {
    public final xActivityLessonActionChords chords;

    public ChordsExitButtonListener(xActivityLessonActionChords chords) {
        this.chords = chords;
    }

    @Override
    public void onClick(View view) {
        chords.finishLesson();
    }
}
