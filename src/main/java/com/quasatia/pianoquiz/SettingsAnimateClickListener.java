package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsAnimateClickListener implements View.OnClickListener {
    public final xActivityLessonSettings settings;

    public SettingsAnimateClickListener(xActivityLessonSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        settings.actionPanel.startAnimation(settings.slideOutAnimation);
    }
}
