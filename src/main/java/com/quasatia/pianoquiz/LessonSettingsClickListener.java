/*
 * Opens the settings screen for the lesson shown in the lesson home activity, passing its key as
 * the lessonKey extra.
 */
package com.quasatia.pianoquiz;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

public class LessonSettingsClickListener implements View.OnClickListener {
    public final xActivityLessonHome lessonHome;

    public LessonSettingsClickListener(xActivityLessonHome lessonHome) {
        this.lessonHome = lessonHome;
    }

    @Override
    public void onClick(View v) {
        // It throws instead of navigating when the activity is not initialized or has no lesson
        // key.
        if (!lessonHome.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        } else
        if (TextUtils.isEmpty(lessonHome.lessonKey)) {
            throw new RuntimeException("Current lesson ID is empty");
        } else {
            Intent intent = new Intent(lessonHome, xActivityLessonSettings.class);
            // CLEAR_TOP makes a settings activity already in the task receive the intent, and the
            // activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("lessonKey", lessonHome.lessonKey);
            lessonHome.startActivity(intent);
        }
    }
}
