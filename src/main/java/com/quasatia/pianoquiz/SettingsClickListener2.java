package com.quasatia.pianoquiz;

import android.view.View;

/**
 * Does the same as SettingsClickListener: a click resets all lesson settings.
 */
public class SettingsClickListener2 implements View.OnClickListener
{
    public final xActivityLessonSettings settings;

    public SettingsClickListener2(xActivityLessonSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v)
    {
        xActivityLessonSettings.resetAllSettings(settings);
    }
}
