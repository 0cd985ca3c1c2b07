package com.quasatia.pianoquiz;

import android.view.View;

public class LessonPitchActionListener implements View.OnClickListener {

    public final xActivityLessonActionPitch pitch;

    public LessonPitchActionListener(xActivityLessonActionPitch fa) {
        pitch = fa;
    }

    /**
     * States 0 and 2 start the next pitch. State 1 plays the current pitch. Any other state
     * throws.
     */
    @Override
    public final void onClick(View v) {

        /** Start next pitch in states 0 and 2 */
        if (pitch.actionState == 0
            || pitch.actionState == 2
            ) {
            xActivityLessonActionPitch.startNextPitch(pitch);
            return;
        }

        /** Play current pitch in state 1 */
        if (pitch.actionState == 1) {
            // Initialization is checked only in state 1. A locked click is ignored.
            if (pitch.initialized) {
                if (pitch.locked) {
                    return;
                }
            } else {
                throw new RuntimeException("Class or instance is not initialized");
            }

            int pitchNumber = pitch.currentNote;

            /** Reduce pitch to the first octave */
            while (pitchNumber - 12 >= 0) {
                pitchNumber = pitchNumber - 12;
            }

            /** Sound resource of the reduced pitch */
            String soundResourceUri = pitch.noteNames.get(pitchNumber);
            String noteName = pitch.getNoteName(pitch.currentNote);

            /** Use the marker only for known note names */
            String noteRectDrawable;
            // A note name missing from noteMap passes a null marker, so no key is highlighted.
            if (pitch.noteMap.containsKey(noteName)) {
                noteRectDrawable = pitch.selectedMarker;
            } else {
                noteRectDrawable = null;
            }

            /** Play sound and highlight key */
            pitch.player.play(soundResourceUri, noteRectDrawable);

            /** Set action state */
            pitch.setActionState(2);

            return;
        }

        throw new RuntimeException("Unecxpeted current action state");

    }

}
