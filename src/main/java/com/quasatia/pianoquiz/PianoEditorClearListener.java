/*
 * Click handler that wipes the piano editor's current selection by resetting playback scheduling,
 * clearing key highlights and emptying the preset's selected keys.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PianoEditorClearListener implements View.OnClickListener {
    public final xActivityPianoEditor editor;

    public PianoEditorClearListener(xActivityPianoEditor pianoEditor) {
        this.editor = pianoEditor;
    }

    @Override
    public void onClick(View view) {
        // A click that arrives before the editor is initialized throws rather than clearing
        // anything.
        if (!this.editor.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        } else {
            this.editor.resetScheduler();
            this.editor.keyboard.clearHighlights();
            this.editor.currentPreset.getSelectedKeys().clear();
        }
    }
}
