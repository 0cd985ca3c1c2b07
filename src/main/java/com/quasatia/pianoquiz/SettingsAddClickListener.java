package com.quasatia.pianoquiz;

import android.view.View;

/**
 * The add button: opens the piano editor for a new custom entry.
 */
public class SettingsAddClickListener implements View.OnClickListener {
    public final xActivityLessonSettings settings;

    public SettingsAddClickListener(xActivityLessonSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        xActivityLessonSettings.openPianoEditor(settings, null);
    }
}
