/*
 * Drives the app's screens under Robolectric from the package's launch intent through the home,
 * lesson home, about and error screens, asserting which activity each step starts and what it
 * shows. Each test builds its activities fresh with start, reads the intent a click recorded from
 * the activity's shadow, and feeds it to the next start call, so screens are chained by their
 * intents. Only the launcher test polls with nextStarted, since its next activity is recorded
 * later than the setup call.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The Robolectric application for the current test; it supplies the package manager, string
     * resources and assets the assertions compare against.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned activity has
     * its views built and click listeners attached.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the main looper until the activity has started another one (the launch task runs on its own thread). */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // Polls at most 200 times with a 25 ms sleep after each miss, about 5 seconds of sleeping
        // in all, before failing; idling first lets callbacks posted to the main looper run before
        // each check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        throw new AssertionError("no activity started");
    }

    /**
     * getNextStartedActivity removes and returns the oldest intent the shadow recorded, so this
     * gives null if the click started nothing.
     */
    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchWithoutLicenceFlagOpensHome() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The package's launch intent must resolve to the launcher class before the test goes on.
        assertEquals(xActivityLauncher.class.getName(), launch.getComponent().getClassName());
        xActivityLauncher launcher = start(xActivityLauncher.class, launch);

        Intent home = nextStarted(launcher);
        assertEquals(xActivityHome.class.getName(), home.getComponent().getClassName());
        // By the time the home intent is recorded, the launcher's progress bar must stand at 100.
        assertEquals(100, launcher.progressBar.getProgress());
    }

    @Test
    public void homeLessonButtonOpensThatLessonsHome() {
        xActivityHome home = start(xActivityHome.class, new Intent(context, xActivityHome.class));
        // A freshly started home reports a launch count of 1.
        assertEquals(1, home.getLaunchCount());

        Intent intent = click(home, R.id.buttonLessonIntervals);
        assertEquals(xActivityLessonHome.class.getName(), intent.getComponent().getClassName());
        xActivityLessonHome lessonHome = start(xActivityLessonHome.class, intent);
        // The lesson home built from the intervals button's intent must title itself with the
        // intervals title string, so the intent alone picks the lesson.
        assertEquals(context.getString(R.string.page_lesson_intervals_home_title),
                ((TextView) lessonHome.findViewById(R.id.textViewTitle)).getText().toString());
    }

    @Test
    public void playStartsTheLessonWithItsKey() {
        xActivityLessonHome lessonHome = start(xActivityLessonHome.class,
                new Intent(context, xActivityLessonHome.class).putExtra("lessonKey", "chords"));

        Intent intent = click(lessonHome, R.id.buttonPlay);
        assertEquals(xActivityLessonActionChords.class.getName(), intent.getComponent().getClassName());
        // Play keeps the lesson key: the chords lesson home starts the chords action activity and
        // passes "chords" on unchanged.
        assertEquals("chords", intent.getStringExtra("lessonKey"));
    }

    @Test
    public void aboutShowsThePageOfItsKey() throws Exception {
        xActivityLessonHome lessonHome = start(xActivityLessonHome.class,
                new Intent(context, xActivityLessonHome.class).putExtra("lessonKey", "pitch"));

        xActivityAbout about = start(xActivityAbout.class, click(lessonHome, R.id.textViewAboutLink));
        String url = shadowOf(about.webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/pitch.html", url);
        try (InputStream page = context.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Pitch</h1>"));
        }
    }

    @Test
    public void errorScreenShowsItsTitle() {
        xActivityHome home = start(xActivityHome.class, new Intent(context, xActivityHome.class));
        home.openErrorActivity("Storage is full");

        // The error screen is not launched by the call itself, so the test starts it from the
        // intent the home recorded.
        xActivityApplicationError error = start(xActivityApplicationError.class, shadowOf(home).getNextStartedActivity());
        assertEquals("Storage is full", ((TextView) error.findViewById(R.id.textViewTitle)).getText().toString());
    }

    @Test
    public void lessonScreenWithoutKeyFails() {
        // Starting the lesson home with no lessonKey extra must throw during setup with exactly
        // this message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> start(xActivityLessonHome.class, new Intent(context, xActivityLessonHome.class)));
        assertEquals("Invalid lesson key", e.getMessage());
    }
}
