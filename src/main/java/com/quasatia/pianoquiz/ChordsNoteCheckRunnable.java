/*
 * Posts a call to checkPlayedNotes onto the given chords activity's UI thread, so the check always
 * runs there whichever thread runs this.
 */
package com.quasatia.pianoquiz;

public class ChordsNoteCheckRunnable implements Runnable
{
    public final xActivityLessonActionChords chords;

    public ChordsNoteCheckRunnable(xActivityLessonActionChords chords)
    {
        this.chords = chords;
    }

    @Override
    public final void run()
    {
        chords.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                chords.checkPlayedNotes();
            }
        });
    }
}
