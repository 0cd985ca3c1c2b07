/*
 * Opens the purchase screen from settings by calling openPurchase with a null argument.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class SettingsUpgradeClickListener implements View.OnClickListener {

    public final xActivityLessonSettings settings;

    @Override
    public void onClick(View v) {
        settings.openPurchase(null);
    }

    public SettingsUpgradeClickListener(xActivityLessonSettings parentActivity) {
        settings = parentActivity;
    }
}
