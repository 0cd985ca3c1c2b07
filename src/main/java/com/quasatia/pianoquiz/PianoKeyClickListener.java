package com.quasatia.pianoquiz;

import android.view.View;

public class PianoKeyClickListener implements View.OnClickListener {
    public final xActivityPianoEditor editor;
    public final PianoKey toggle;

    public PianoKeyClickListener(xActivityPianoEditor pianoEditor, PianoKey toggle) {
        this.editor = pianoEditor;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View view) {
        this.editor.resetScheduler();
        boolean z = !this.toggle.isHighlighted();
        // In interval mode at most two keys may be highlighted at once
        if (!z || !this.editor.editorMode.equals("interval") || this.editor.keyboard.getHighlightedKeys().size() < 2) {
            this.toggle.setHighlighted(z);
            if (this.toggle.isHighlighted()) {
                this.editor.playNote(this.toggle.getNoteIndex() + this.editor.keysPerOctave);
            }
        }
    }
}
