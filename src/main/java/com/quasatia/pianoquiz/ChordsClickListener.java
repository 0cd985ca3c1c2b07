package com.quasatia.pianoquiz;

import android.view.View;

public class ChordsClickListener implements View.OnClickListener {
    public final xActivityLessonActionChords chords;

    public ChordsClickListener(xActivityLessonActionChords chords) {
        this.chords = chords;
    }

    @Override
    public void onClick(View view) {
        chords.finishLesson();
    }
}
