package com.quasatia.pianoquiz;

public class PianoEditorNoteTask implements Runnable {

    public PianoEditorNoteTask(xActivityPianoEditor parentActivity, PianoKey element) {
        super();
        activity = parentActivity;
        textSource = element;
    }

    @Override
    public final void run() {
        // Raises the element's note index by keysPerOctave before playing it.
        activity.playNote(textSource.getNoteIndex() + activity.keysPerOctave);
    }

    public final PianoKey textSource;
    public final xActivityPianoEditor activity;

}
