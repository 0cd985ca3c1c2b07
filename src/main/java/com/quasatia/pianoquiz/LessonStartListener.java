/*
 * Starts the lesson activity that matches the lesson home's lesson key, after license checks that
 * apply only in theory mode.
 */
package com.quasatia.pianoquiz;

import android.content.Intent;
import android.view.View;

public class LessonStartListener implements View.OnClickListener {
    
    public LessonStartListener(xActivityLessonHome parentActivity) {
        super();
        home = parentActivity;
    }
    
    @Override
    public void onClick(View view) {
        if (!home.initialized)
            throw new RuntimeException("Class or instance is not initialized");
        Intent intent;
        // In theory mode, a validation_error status opens the license error screen and any status
        // other than full opens the trial notice; both return without starting the lesson.
        if (home.isTheoryMode) {
            String appStatus = home.getApplicationContext().getLicenseType();
            if (appStatus.equals("validation_error")) {
                home.openLicenseError(false);
                return;
            }
            if (!home.app.getLicenseType().equals("full")) {
                home.openTrialNotify((byte) 1, home.lessonKey);
                return;
            }
        }
        // Each of the four known keys maps to its own activity; an unknown key throws before
        // anything is started.
        switch (home.lessonKey) {
            case "intervals":
                intent = new Intent(home, xActivityLessonActionIntervals.class);
                break;
            case "chords":
                intent = new Intent(home, xActivityLessonActionChords.class);
                break;
            case "scales":
                intent = new Intent(home, xActivityLessonActionScales.class);
                break;
            case "pitch":
                intent = new Intent(home, xActivityLessonActionPitch.class);
                break;
            default:
                throw new RuntimeException("Unexpected lesson ID");
        }
        // The started activity receives the same key under the extra name lessonKey.
        intent.putExtra("lessonKey", home.lessonKey);
        home.startActivity(intent);
    }
    
    public final xActivityLessonHome home;
    
}
