/*
 * Click handler that slides the settings action panel out by starting its slide-out animation. The
 * panel's entity and container are left unchanged.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsCloseClickListener implements View.OnClickListener {
    public final xActivityLessonSettings settings;

    public SettingsCloseClickListener(xActivityLessonSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        settings.actionPanel.startAnimation(settings.slideOutAnimation);
    }
}
