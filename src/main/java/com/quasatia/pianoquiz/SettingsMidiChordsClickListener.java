/*
 * Passes its settings activity to the static openMidiDeviceDiscovery, which does all the work; the
 * listener keeps no other state.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsMidiChordsClickListener implements View.OnClickListener
{
    public final xActivityLessonSettings settings;

    public SettingsMidiChordsClickListener(xActivityLessonSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v)
    {
        xActivityLessonSettings.openMidiDeviceDiscovery(settings);
    }
}
