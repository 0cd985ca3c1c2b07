/*
 * On click, calls the static resetAllSettings, the same call the pitch reset listener makes,
 * rather than a chords-only reset.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsResetChordsClickListener implements View.OnClickListener
{
    public final xActivityLessonSettings settings;

    public SettingsResetChordsClickListener(xActivityLessonSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v)
    {
        xActivityLessonSettings.resetAllSettings(settings);
    }
}
