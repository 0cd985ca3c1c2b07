package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsOpenClickListenerAlt implements View.OnClickListener {
    public final xActivityLessonSettings settings;

    public SettingsOpenClickListenerAlt(xActivityLessonSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        xActivityLessonSettings.resetAllSettings(settings);
    }
}
