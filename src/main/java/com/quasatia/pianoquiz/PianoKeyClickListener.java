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
        this.editor.resetScheduler();
        boolean z = !this.key.isHighlighted();
        // In interval mode at most two keys may be highlighted at once
        if (!z || !this.editor.editorMode.equals("interval") || this.editor.keyboard.getHighlightedKeys().size() < 2) {
            this.key.setHighlighted(z);
            if (this.key.isHighlighted()) {
                this.editor.playNote(this.key.getNoteIndex() + this.editor.keysPerOctave);
            }
        }
    }
}
