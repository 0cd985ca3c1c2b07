/*
 * Background polling loop that waits for the piano editor's player to finish loading. When
 * player.loadStatus reaches 1 it enables the replay and save buttons and swaps the spinner for the
 * keyboard panels on the UI thread. A status of -1 opens the error screen and finishes the editor,
 * and an interrupt clears the player and ends the loop.
 */
package com.quasatia.pianoquiz;

import android.os.SystemClock;
import android.view.View;

public class PianoEditorLoadWaitTask implements Runnable {
    public final xActivityPianoEditor editor;

    public PianoEditorLoadWaitTask(xActivityPianoEditor editor) {
        this.editor = editor;
    }

    @Override
    public void run() {

        while (true) {
            // Status 1 is checked before any sleep, so a player that has already loaded is shown
            // at once.
            if (editor.player.loadStatus == 1) {
                editor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editor.replayButton.setAlpha(1.0f);
                        editor.saveButton.setAlpha(1.0f);
                        editor.replayButton.setEnabled(true);
                        editor.saveButton.setEnabled(true);

                        editor.findViewById(R.id.spinnerContainer).setVisibility(View.GONE);
                        editor.findViewById(R.id.topPanelContainer).setVisibility(View.VISIBLE);
                        editor.findViewById(R.id.pianoKeysContainer).setVisibility(View.VISIBLE);
                    }
                });

                break;
            } else {
                // Each waiting pass sleeps about 2 s: 1 s with SystemClock.sleep, which does not
                // stop for an interrupt, then 1 s with Thread.sleep, which does.
                SystemClock.sleep(1000);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    editor.player = null;
                    break;
                }

                // Catches an interrupt that lands after Thread.sleep returns, because that one
                // raises no exception.
                if (Thread.currentThread().isInterrupted()) {
                    editor.player = null;
                    break;
                } else if (editor.player.loadStatus == -1) {
                    editor.openErrorActivity(editor.getString(R.string.page_app_error_unexpected_error_title));
                    editor.finish();
                    break;
                }
            }
        }
    }
}
