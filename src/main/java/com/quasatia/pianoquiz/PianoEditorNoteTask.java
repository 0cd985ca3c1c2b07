package com.quasatia.pianoquiz;

public class PianoEditorNoteTask implements Runnable {

    public PianoEditorNoteTask(xActivityPianoEditor parentActivity, PianoKey element) {
        super();
        activity = parentActivity;
        key = element;
    }

    @Override
    public final void run() {
        // Raises the element's note index by keysPerOctave before playing it.
        activity.playNote(key.getNoteIndex() + activity.keysPerOctave);
    }

    public final PianoKey key;
    public final xActivityPianoEditor activity;

}
