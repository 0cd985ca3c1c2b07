/*
 * Click handler for one on-screen key in the piano editor that toggles its highlight and plays its
 * note when the key becomes highlighted.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PianoKeyClickListener implements View.OnClickListener {
    public final xActivityPianoEditor editor;
    public final PianoKey key;

    public PianoKeyClickListener(xActivityPianoEditor pianoEditor, PianoKey key) {
        this.editor = pianoEditor;
        this.key = key;
    }

    @Override
    public final void onClick(View view) {
        // Any pending playback is reset first, even when the tap is then ignored.
        this.editor.resetScheduler();
        boolean highlight = !this.key.isHighlighted();
        // In interval mode at most two keys may be highlighted at once
        if (!highlight || !this.editor.editorMode.equals("interval") || this.editor.keyboard.getHighlightedKeys().size() < 2) {
            // Removing a highlight is always allowed. In interval mode with two keys already lit,
            // a tap on a third key changes nothing.
            this.key.setHighlighted(highlight);
            if (this.key.isHighlighted()) {
                // The same index shift by keysPerOctave that PianoEditorNoteTask uses.
                this.editor.playNote(this.key.getNoteIndex() + this.editor.keysPerOctave);
            }
        }
    }
}
