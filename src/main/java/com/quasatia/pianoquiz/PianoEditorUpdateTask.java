package com.quasatia.pianoquiz;

public class PianoEditorUpdateTask implements Runnable {

    public PianoEditorUpdateTask(xActivityPianoEditor parentActivity, NoteElement element) {
        super();
        activity = parentActivity;
        textSource = element;
    }

    @Override
    public final void run() {
        // Raises the element's note index by keysPerOctave before playing it.
        activity.playNote(textSource.getNoteIndex() + activity.keysPerOctave);
    }

    public final NoteElement textSource;
    public final xActivityPianoEditor activity;

}
