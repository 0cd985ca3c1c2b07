package com.quasatia.pianoquiz;

import android.view.View;

public class LessonPitchActionListener implements View.OnClickListener {

    public final xActivityLessonActionPitch pitch;

    public LessonPitchActionListener(xActivityLessonActionPitch parentActivity) {
        pitch = parentActivity;
    }

    /**
     * States 0 and 2 start the next pitch. State 1 reveals the current pitch. Any other state
     * throws.
     */
    @Override
    public final void onClick(View v) {

        /** Start next pitch in states 0 and 2 */
        if (pitch.taskState == 0
            || pitch.taskState == 2
            ) {
            xActivityLessonActionPitch.startNextTask(pitch);
            return;
        }

        /** Reveal current pitch in state 1 */
        if (pitch.taskState == 1) {
            // Initialization is checked only in state 1. A locked click is ignored.
            if (pitch.initialized) {
                if (pitch.answerLocked) {
                    return;
                }
            } else {
                throw new RuntimeException("Class or instance is not initialized");
            }

            int pitchNumber = pitch.secondNoteIndex;

            /** Reduce pitch to the first octave */
            while (pitchNumber - 12 >= 0) {
                pitchNumber = pitchNumber - 12;
            }

            /** Label of the reduced pitch */
            String soundResourceUri = pitch.noteLabels.get(pitchNumber);
            String noteName = pitch.getNoteKey(pitch.secondNoteIndex);

            /** Use the marker only for known note names */
            String noteRectDrawable;
            // A note name missing from sharpNoteKeys passes a null marker, so no sharp sign is shown.
            if (pitch.sharpNoteKeys.containsKey(noteName)) {
                noteRectDrawable = pitch.sharpLabel;
            } else {
                noteRectDrawable = null;
            }

            /** Show the second note's name */
            pitch.noteView2.setNoteLabels(soundResourceUri, noteRectDrawable);

            /** Set action state */
            pitch.setTaskState(2);

            return;
        }

        throw new RuntimeException("Unecxpeted current action state");

    }

}
