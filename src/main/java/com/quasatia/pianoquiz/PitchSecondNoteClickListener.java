/*
 * Handler for tapping the second note, the counterpart of the root-note handler using noteView2
 * and secondNoteIndex. While a task is active it stops playback, animates the tapped view and
 * plays that note; answerLocked is not checked.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PitchSecondNoteClickListener implements View.OnClickListener {
    public final xActivityLessonActionPitch activity;

    public PitchSecondNoteClickListener(
            xActivityLessonActionPitch activity
    ) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (! activity.taskActive) {
            return;
        }

        activity.stopAndReset();

        // Called from a click, which runs on the UI thread, so this runnable executes immediately
        // and the tap animation begins before the note plays.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotePlaceholderView noteView = activity.noteView2;
                if (! noteView.initialized) {
                    throw new RuntimeException("Class or instance is not initialized");
                }
                View panelContentView = noteView.clickView;
                panelContentView.startAnimation(noteView.clickAnimation);
            }
        });

        activity.playNote(activity.secondNoteIndex, activity.noteView2);
    }
}
