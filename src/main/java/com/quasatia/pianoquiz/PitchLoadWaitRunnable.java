package com.quasatia.pianoquiz;

import android.view.View;

/**
 * The pitch lesson's loader thread: waits until the tone player has loaded its samples, then shows
 * the task panels in state 0. A failed load opens the error screen; an interrupt (exitLesson) ends
 * the wait.
 */
public class PitchLoadWaitRunnable implements Runnable {
    public final xActivityLessonActionPitch activity;

    public PitchLoadWaitRunnable(xActivityLessonActionPitch activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        while (true) {
            if (activity.tonePlayer.loadStatus == 1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.findViewById(R.id.spinnerContainer).clearAnimation();
                        activity.findViewById(R.id.spinnerContainer).setVisibility(View.GONE);
                        activity.findViewById(R.id.taskDataContainer).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.taskButtonsPanel).setVisibility(View.VISIBLE);
                        activity.setTaskState(0);
                    }
                });

                break;
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    break;
                }

                if (Thread.currentThread().isInterrupted()) {
                    break;
                } else if (activity.tonePlayer.loadStatus == -1) {
                    activity.openErrorActivity(activity.getString(R.string.page_app_error_unexpected_error_title));
                    activity.finish();
                    break;
                }
            }
        }
    }
}
