package com.quasatia.pianoquiz;

import android.view.View;

public class PitchStartClickListener implements View.OnClickListener {
    public final xActivityLessonActionPitch activity;
    
    public PitchStartClickListener(
            xActivityLessonActionPitch activity
    ) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // An uninitialized activity is an error, while disabled input or a busy state just ignores
        // the tap.
        if (! activity.activityInitialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        if (! activity.inputEnabled) {
            return;
        }

        if (activity.busy) {
            return;
        }

        // newQuestion runs first so firstNote and firstNoteView refer to the new question;
        // updateButtons runs after playNote.
        activity.newQuestion();

        activity.playNote(activity.firstNote, activity.firstNoteView);

        activity.updateButtons();
    }
}
