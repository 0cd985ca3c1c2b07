/*
 * Runs the owning intervals activity's checkPlayedNotes from any thread by posting it to that
 * activity's UI thread.
 */
package com.quasatia.pianoquiz;

public class IntervalsNoteCheckRunnable implements Runnable {

    public final xActivityLessonActionIntervals activity;

    public IntervalsNoteCheckRunnable(xActivityLessonActionIntervals parentActivity) {
        activity = parentActivity;
    }

    /** Runs the played notes check on the UI thread */
    @Override
    public final void run() {
        // runOnUiThread runs the inner task at once when already on the UI thread, otherwise it
        // queues the task there.
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    activity.checkPlayedNotes();
                }
            }
        );
    }

}
