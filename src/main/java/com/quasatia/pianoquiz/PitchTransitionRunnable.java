package com.quasatia.pianoquiz;

/**
 * Runs on the UI thread when a note starts playing: starts the transition background of that
 * note's placeholder. stopAndReset turns it back.
 */
public class PitchTransitionRunnable implements Runnable {
    public final xActivityLessonActionPitch activity;
    public final NotePlaceholderView view;

    public PitchTransitionRunnable(xActivityLessonActionPitch activity, NotePlaceholderView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        if (! view.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        view.background.startTransition(300);
    }
}
