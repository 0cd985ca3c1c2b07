package com.quasatia.pianoquiz;

import android.view.View;

/**
 * A click resets all lesson settings through the static resetAllSettings helper.
 */
public class SettingsClickListener implements View.OnClickListener
{
    public final xActivityLessonSettings settings;

    public SettingsClickListener(xActivityLessonSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v)
    {
        xActivityLessonSettings.resetAllSettings(settings);
    }
}
