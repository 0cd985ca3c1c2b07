/*
 * Edit action of a custom-settings panel: it slides the action panel out and opens the piano
 * editor for the panel's entity through the activity's static helper.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsEditClickListener implements View.OnClickListener {
    public final xActivityLessonSettings activity;

    public SettingsEditClickListener(
            xActivityLessonSettings activity
    ) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.actionPanel.startAnimation(activity.slideOutAnimation);
        xActivityLessonSettings.openPianoEditor(activity, activity.actionPanel.entity);
    }
}
