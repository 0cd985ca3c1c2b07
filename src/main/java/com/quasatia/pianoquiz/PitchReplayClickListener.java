/*
 * Replay button handler for the pitch lesson. When a task is active and answers are not locked, it
 * replays the root note on the first note view and then schedules the second note.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PitchReplayClickListener implements View.OnClickListener {
    public final xActivityLessonActionPitch activity;
    
    public PitchReplayClickListener(
            xActivityLessonActionPitch activity
    ) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (! activity.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        // Clicks outside an active, unlocked task are ignored silently, unlike the initialization
        // check above, which throws.
        if (! activity.taskActive) {
            return;
        }

        if (activity.answerLocked) {
            return;
        }

        // stopAndReset runs first so the root replays alone; the second note is scheduled after
        // playNote.
        activity.stopAndReset();

        activity.playNote(activity.rootNoteIndex, activity.noteView1);

        activity.scheduleSecondNote();
    }
}
