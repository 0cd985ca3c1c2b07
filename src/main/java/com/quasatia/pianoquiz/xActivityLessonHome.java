/*
 * Home screen for one lesson. It fills the window title, heading and description from the lesson
 * key inherited from LessonActivity, and wires the about, play, settings and back controls to
 * their listeners. On short screens it enlarges the bottom panel before the first layout, and on
 * each start it makes the navigation bar background visible again. Back simply finishes the
 * screen, and cloning or Java serialization of the activity always throws.
 */
package com.quasatia.pianoquiz;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

public class xActivityLessonHome extends LessonActivity {

    // ------------------------------
    /* Static */

    public static final int DEFAULT_KEY_INDEX = 0;

    private static ObjectStreamField[] serialPersistentFields;

    /**
     * The root view.
     */
    public View rootView;

    // --------------------------------------
    /* Activity */

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_home);

        // Adjust layout spacing if device height is very small
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Height in dp is pixels divided by density: for example, 1280 px at density 2.0 gives 640
        // dp, which is within the limit and so triggers the change.
        float dp = metrics.heightPixels / (metrics.density);
        if (Math.round(dp) <= 640) {
            View v = findViewById(R.id.bottomPanel);
            ViewGroup.LayoutParams p = v.getLayoutParams();
            // The panel's existing params object is changed in place to 340 dp in pixels; at
            // density 2.0 that is round(680.0) = 680 px.
            p.height = Math.round(340 * metrics.density);
        }

        // Root view
        rootView = findViewById(R.id.viewRoot);

        // Populate view elements with lesson definition
        if(TextUtils.isEmpty(lessonKey)) throw new RuntimeException("Current lesson ID is empty");

        // Update title and labels
        switch(lessonKey) {
            // Each supported key sets the window title and both text views from its own string
            // resources. An empty key has already thrown above and any other key throws in
            // default, so the screen is never shown with unfilled lesson text.
            case "chords":
                setTitle(getString(R.string.page_lesson_label_chords));
                ((TextView)findViewById(R.id.textViewTitle)).setText(getString(R.string.page_lesson_chords_home_title));
                ((TextView)findViewById(R.id.textViewDescription)).setText(getString(R.string.page_lesson_chords_home_info));
                break;
            case "scales":
                setTitle(getString(R.string.page_lesson_label_scales));
                ((TextView)findViewById(R.id.textViewTitle)).setText(getString(R.string.page_lesson_scales_home_title));
                ((TextView)findViewById(R.id.textViewDescription)).setText(getString(R.string.page_lesson_scales_home_info));
                break;
            case "pitch":
                setTitle(getString(R.string.page_lesson_label_pitch));
                ((TextView)findViewById(R.id.textViewTitle)).setText(getString(R.string.page_lesson_pitch_home_title));
                ((TextView)findViewById(R.id.textViewDescription)).setText(getString(R.string.page_lesson_pitch_home_info));
                break;
            case "intervals":
                setTitle(getString(R.string.page_lesson_label_intervals));
                ((TextView)findViewById(R.id.textViewTitle)).setText(getString(R.string.page_lesson_intervals_home_title));
                ((TextView)findViewById(R.id.textViewDescription)).setText(getString(R.string.page_lesson_intervals_home_info));
                break;
            default:
                throw new RuntimeException("Unexpected lesson key");
        }

        // Attach listeners
        findViewById(R.id.textViewAboutLink).setOnClickListener(new LessonAboutClickListener(this));
        findViewById(R.id.buttonPlay).setOnClickListener(new LessonStartListener(this));
        findViewById(R.id.buttonSettings).setOnClickListener(new LessonSettingsClickListener(this));
        findViewById(R.id.buttonBack).setOnClickListener(new LessonHomeBackClickListener(this));
    }

    /**
     * Cloning always throws, and so do all four serialization hooks below.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private void readObject(ObjectInputStream in) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    @Override
    public final void onBackPressed() {
        // Back finishes this screen with no further checks.
        finish();
    }

    // -------------------------------------
    /* Startup */

    @Override
    public final void onStart() {
        super.onStart();

        // Reveal navigation bar
        View decor = this.getWindow().getDecorView();
        // Both lookups are null-checked, so on a window without a navigation bar background view
        // nothing changes.
        if(decor != null)
        {
            View nav = decor.findViewById(android.R.id.navigationBarBackground);
            if(nav != null)
                nav.setVisibility(View.VISIBLE);
        }
    }

}
