/*
 * Opens MIDI device discovery on the settings screen when the scales MIDI control is clicked; the
 * intervals listener takes the same action.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsMidiScalesClickListener implements View.OnClickListener {

    public final xActivityLessonSettings settings;

    @Override
    public final void onClick(View v) {
        xActivityLessonSettings.openMidiDeviceDiscovery(settings);
    }

    public SettingsMidiScalesClickListener(xActivityLessonSettings parentActivity) {
        settings = parentActivity;
    }
}
