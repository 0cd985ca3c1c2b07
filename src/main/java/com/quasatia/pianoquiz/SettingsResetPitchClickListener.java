package com.quasatia.pianoquiz;

import android.view.View;

/**
 * Like the other reset links: a click resets all lesson settings.
 */
public class SettingsResetPitchClickListener implements View.OnClickListener
{
    public final xActivityLessonSettings settings;

    public SettingsResetPitchClickListener(xActivityLessonSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v)
    {
        xActivityLessonSettings.resetAllSettings(settings);
    }
}
