package com.quasatia.pianoquiz;

import android.os.SystemClock;
import android.view.View;

public class BillingWaitTask implements Runnable {
    public final xActivityPianoEditor editor;

    public BillingWaitTask(xActivityPianoEditor editor) {
        this.editor = editor;
    }

    @Override
    public void run() {

        while (true) {
            if (editor.player.state == 1) {
                editor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editor.primaryButton.setAlpha(1.0f);
                        editor.secondaryButton.setAlpha(1.0f);
                        editor.primaryButton.setEnabled(true);
                        editor.secondaryButton.setEnabled(true);

                        editor.findViewById(R.id.spinnerContainer).setVisibility(View.GONE);
                        editor.findViewById(R.id.topPanelContainer).setVisibility(View.VISIBLE);
                        editor.findViewById(R.id.pianoKeysContainer).setVisibility(View.VISIBLE);
                    }
                });

                break;
            } else {
                SystemClock.sleep(1000);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    editor.player = null;
                    break;
                }

                if (Thread.currentThread().isInterrupted()) {
                    editor.player = null;
                    break;
                } else if (editor.player.state == -1) {
                    editor.openErrorActivity(editor.getString(R.string.page_app_error_unexpected_error_title));
                    editor.finish();
                    break;
                }
            }
        }
    }
}
