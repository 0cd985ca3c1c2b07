/*
 * A click passes the held settings activity to the static resetAllSettings helper of
 * xActivityLessonSettings; the listener keeps no other state.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsResetScalesClickListener implements View.OnClickListener {
    public final xActivityLessonSettings settings;

    public SettingsResetScalesClickListener(xActivityLessonSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        xActivityLessonSettings.resetAllSettings(settings);
    }
}
