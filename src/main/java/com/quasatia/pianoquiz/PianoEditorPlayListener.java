/*
 * Plays the editor keyboard's highlighted keys. The first key sounds at once, and each later key
 * is put on the editor's scheduler after a random delay that adds up from key to key. Delays are
 * short in chord mode, so the notes sound almost together. In other modes they are about half a
 * second apart. Clicking before the editor is initialized throws.
 */
package com.quasatia.pianoquiz;

import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PianoEditorPlayListener implements View.OnClickListener {

    public final xActivityPianoEditor editor;

    public PianoEditorPlayListener(xActivityPianoEditor activity) {
        editor = activity;
    }

    @Override
    public void onClick(View v) {
        if (editor.editorInitialized) {
            editor.resetScheduler();
            ArrayList<PianoKey> notesToPlay = editor.keyboard.getHighlightedKeys();
            if (notesToPlay.size() > 0) {
                /** Play root */
                editor.playNote(notesToPlay.get(0).getNoteIndex() + editor.keysPerOctave);
                /** Define delay intervals depending on editor mode */
                int notesDelayMin = 485;
                int notesDelayMax = 510;
                // In chord mode each gap is 65 to 95 ms instead of 485 to 510 ms.
                if (editor.editorMode.equals("chord")) {
                    notesDelayMin = 65;
                    notesDelayMax = 95;
                }
                /** Play other notes */
                int totalDelay = 0;
                // The loop starts at 1 because the root at index 0 was already played directly.
                for (int i = 1; i <= notesToPlay.size() - 1; i++) {
                    PianoKey currentKey = notesToPlay.get(i);
                    // Delays add up. With draws of 490 and 500, the second and third keys play 490
                    // ms and 990 ms after the root.
                    totalDelay = totalDelay + editor.random.randomInRange(notesDelayMin, notesDelayMax);
                    editor.scheduler.schedule(new PianoEditorNoteTask(editor, currentKey), totalDelay, TimeUnit.MILLISECONDS);
                }
            }
        } else {
            throw new RuntimeException("Class or instance is not initialized");
        }

    }
}
