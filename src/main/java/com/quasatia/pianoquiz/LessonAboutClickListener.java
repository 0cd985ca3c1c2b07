/*
 * Click handler on the lesson home screen that opens the about screen for the lesson currently
 * shown, passing one of four lesson keys.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class LessonAboutClickListener implements View.OnClickListener {
    
    public LessonAboutClickListener(xActivityLessonHome parentActivity) {
        super();
        home = parentActivity;
    }
    
    @Override
    public void onClick(View view) {
        // A null lessonKey makes the string switch throw NullPointerException before any case is
        // tried.
        String currentLesson;
        // Maps the current key onto itself, so an unknown key throws here instead of opening the
        // about screen.
        switch (home.lessonKey) {
            case "intervals":
                currentLesson = "intervals";
                break;
            case "chords":
                currentLesson = "chords";
                break;
            case "scales":
                currentLesson = "scales";
                break;
            case "pitch":
                currentLesson = "pitch";
                break;
            default:
                throw new RuntimeException("Unexpected current lesson key");
        }
        // Reached only for the four known keys, so the about screen gets the same string the
        // lesson home holds.
        home.openAboutActivity(currentLesson);
    }
    
    /**
     * Set once in the constructor; its lessonKey is read again on every click.
     */
    public final xActivityLessonHome home;
    
}
