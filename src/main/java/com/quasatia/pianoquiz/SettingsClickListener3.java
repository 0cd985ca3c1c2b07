package com.quasatia.pianoquiz;

import android.view.View;

/**
 * A click opens MIDI device discovery for the lesson settings screen.
 */
public class SettingsClickListener3 implements View.OnClickListener
{
    public final xActivityLessonSettings settings;

    public SettingsClickListener3(xActivityLessonSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v)
    {
        xActivityLessonSettings.openMidiDeviceDiscovery(settings);
    }
}
