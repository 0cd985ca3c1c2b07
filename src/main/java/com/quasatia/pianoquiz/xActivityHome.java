/*
 * Builds the home screen. On short displays it shrinks the titles and the bottom panel, then wires
 * the about link and the four lesson buttons to their listeners. Each onStart raises the launch
 * count from getLaunchCount by one and writes it back under applnchcnt through prefsEditor. Back
 * sends the task to the background instead of finishing.
 */
package com.quasatia.pianoquiz;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

/** Application home screen (contains buttons used to access different quizzes) */
public class xActivityHome extends AppBaseActivity {

    /** Application home screen content  */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Converts the height to dp. For example, 1920 px at density 3.0 gives 640 dp, which still
        // counts as short because the test is inclusive.
        int dpHeight = Math.round(displaymetrics.heightPixels / displaymetrics.density);
        if (dpHeight <= 640) {

            TextView titlePianoView = (TextView) findViewById(R.id.textViewTitlePiano);
            // The one-argument setTextSize uses sp units, while the view height below is converted
            // from dp to pixels. Text and height therefore match only at the default font scale.
            titlePianoView.setTextSize(56);
            ViewGroup.LayoutParams titlePianoParams = titlePianoView.getLayoutParams();
            // The layout params are edited in place during onCreate, before the first layout pass,
            // so the new heights take effect when the views are first laid out.
            titlePianoParams.height = Math.round(56 * displaymetrics.density);

            TextView titleQuizView = (TextView) findViewById(R.id.textViewTitleQuiz);
            titleQuizView.setTextSize(32);
            ViewGroup.LayoutParams titleQuizParams = titleQuizView.getLayoutParams();
            titleQuizParams.height = Math.round(32 * displaymetrics.density);

            View bottomPanel = (View) findViewById(R.id.bottomPanel);
            ViewGroup.LayoutParams bottomPanelParams = bottomPanel.getLayoutParams();
            // The bottom panel height is 360 dp converted to pixels; at density 2.0 that is 720
            // px.
            bottomPanelParams.height = Math.round(360 * displaymetrics.density);
        }

        // Each listener gets this activity, so the lesson buttons can start their screens from it.
        findViewById(R.id.textViewAboutLink).setOnClickListener(new HomeAboutClickListener(this));
        findViewById(R.id.buttonLessonScales).setOnClickListener(new ScalesButtonListener(this));
        findViewById(R.id.buttonLessonIntervals).setOnClickListener(new IntervalsButtonListener(this));
        findViewById(R.id.buttonLessonChords).setOnClickListener(new ChordsButtonListener(this));
        findViewById(R.id.buttonLessonPitch).setOnClickListener(new PitchButtonListener(this));
    }

    /** Performs actions on activity start */
    @Override
    public final void onStart() {
        super.onStart();
        /** Increase application launch count */
        int launchCount = getLaunchCount();
        launchCount++;
        /** Cap the counter */
        if (launchCount > 100000000) {
            launchCount = 100000000;
        }
        prefsEditor.putInt("applnchcnt", launchCount);
        // apply writes to storage asynchronously, but the in-memory preferences hold the new count
        // at once.
        prefsEditor.apply();
    }

    /** Send the task to back instead of closing the activity */
    @Override
    public final void onBackPressed() {
        // The home activity stays alive in the background, so returning to the app shows it as it
        // was left.
        moveTaskToBack(true);
    }

    /** Disable object cloning */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Cloning is refused, and each serialization hook below throws, so an instance cannot be
        // copied or serialized.
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    /** Disable writing object */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    /** Disable writing object */
    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    /** Disable reading object */
    private void readObject(ObjectInputStream stream) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    /** Disable reading object */
    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    private static ObjectStreamField[] serialPersistentFields;
}
