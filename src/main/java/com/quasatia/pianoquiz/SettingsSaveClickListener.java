/*
 * Passes the save click on the settings screen to the owning activity's validateAndSave.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsSaveClickListener implements View.OnClickListener {

    public final xActivityLessonSettings settings;

    @Override
    public final void onClick(View v) {
        this.settings.validateAndSave();
    }

    public SettingsSaveClickListener(xActivityLessonSettings parentActivity) {
        settings = parentActivity;
    }
}
