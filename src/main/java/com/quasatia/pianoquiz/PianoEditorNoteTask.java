package com.quasatia.pianoquiz;

public class PianoEditorNoteTask implements Runnable {

    public PianoEditorNoteTask(xActivityPianoEditor parentActivity, PianoKey key) {
        super();
        activity = parentActivity;
        this.key = key;
    }

    @Override
    public final void run() {
        // Raises the key's note index by keysPerOctave before playing it.
        activity.playNote(key.getNoteIndex() + activity.keysPerOctave);
    }

    public final PianoKey key;
    public final xActivityPianoEditor activity;

}
