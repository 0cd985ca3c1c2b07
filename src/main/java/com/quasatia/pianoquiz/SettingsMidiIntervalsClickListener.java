/*
 * Opens MIDI device discovery on the settings screen when the intervals MIDI control is clicked;
 * the scales listener takes the same action.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsMidiIntervalsClickListener implements View.OnClickListener {

    public final xActivityLessonSettings settings;

    @Override
    public final void onClick(View v) {
        xActivityLessonSettings.openMidiDeviceDiscovery(settings);
    }

    public SettingsMidiIntervalsClickListener(xActivityLessonSettings parentActivity) {
        settings = parentActivity;
    }
}
