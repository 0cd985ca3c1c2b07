/*
 * A click passes the held settings activity to the static resetAllSettings helper of
 * xActivityLessonSettings; the listener keeps no other state.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsResetIntervalsClickListener implements View.OnClickListener {
    public final xActivityLessonSettings settings;

    public SettingsResetIntervalsClickListener(xActivityLessonSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        xActivityLessonSettings.resetAllSettings(settings);
    }
}
