/*
 * Tests the interval lesson: loading its piano samples, the first-run tutorial, playing a root and
 * a second note, naming the interval, recreation, the ways of leaving, and how the intervals widen
 * as the correct count grows. The AssetSoundPool shadow files each sample load loaded from the APK
 * under the key "apk@" plus the asset's offset. sample() computes the same key from the asset
 * path, so a test can report any sample loaded with notifyPathLoaded and count its playbacks.
 * start builds the lesson. load waits for the pool, reports the 61 notes of one set, joins the
 * lesson thread and idles the main looper. open writes the tutorial flag first, so the lesson
 * loads at once.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Every SoundPool in these tests gets the shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PitchLessonTest.AssetSoundPool.class)
public class PitchLessonTest {

    /**
     * Robolectric's SoundPool keeps loads by path only; a sample loaded from the APK's assets is
     * kept under its offset in the APK, so the test can report it loaded and see it played.
     */
    @Implements(SoundPool.class)
    public static class AssetSoundPool extends ShadowSoundPool {
        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            // The offset tells samples apart, because each asset starts at its own offset in the
            // APK.
            return load("apk@" + afd.getStartOffset(), priority);
        }
    }

    private static final String ACOUSTIC = "sounds/pianoKeys_acoustic/";
    private static final String ELECTRIC = "sounds/pianoKeys_epiano/";
    /**
     * Name by pitch class, with a sharp written on the lower letter. For example, 25 % 12 = 1
     * gives "C", and SHARPS adds "♯".
     */
    private static final String[] NAMES = {"C", "C", "D", "D", "E", "F", "F", "G", "G", "A", "A", "B"};
    private static final List<Integer> SHARPS = Arrays.asList(1, 3, 6, 8, 10);

    private final xApplication app = (xApplication) RuntimeEnvironment.getApplication();

    /**
     * Asset path to load key, so each asset is opened only once.
     */
    private final Map<String, String> samples = new HashMap<>();

    private String sample(String set, int note) throws Exception {
        String asset = set + LessonTonePlayer.sampleName(note) + ".ogg";
        if (!samples.containsKey(asset)) {
            // Opened only to read the start offset; try-with-resources closes the descriptor.
            try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
                samples.put(asset, "apk@" + fd.getStartOffset());
            }
        }
        return samples.get(asset);
    }

    /** The lesson as its home's Play opens it. */
    private ActivityController<xActivityLessonActionPitch> start(Bundle state) {
        Intent intent = new Intent(app, xActivityLessonActionPitch.class).putExtra("lessonKey", "pitch");
        ActivityController<xActivityLessonActionPitch> c = Robolectric.buildActivity(xActivityLessonActionPitch.class, intent);
        // A non-null state restores the lesson as after recreation.
        return state == null ? c.setup() : c.setup(state);
    }

    private static AssetSoundPool pool(xActivityLessonActionPitch a) throws Exception {
        // Waits at most 500 × 10 ms = 5 s for the player to create its SoundPool.
        for (int i = 0; i < 500 && a.tonePlayer.soundPool == null; i++) Thread.sleep(10);
        assertNotNull(a.tonePlayer.soundPool);
        return Shadow.extract(a.tonePlayer.soundPool);
    }

    /** Plays the host: every sample of the set reports loaded, then the loader shows the task. */
    private AssetSoundPool load(xActivityLessonActionPitch a, String set) throws Exception {
        AssetSoundPool pool = pool(a);
        // Notes 0 to 60: all 61 samples of the set.
        for (int note = 0; note <= 60; note++) pool.notifyPathLoaded(sample(set, note), true);
        // The lesson thread ends once it sees every sample loaded. The idle then runs the UI work
        // it posted.
        a.lessonThread.join(5000);
        ShadowLooper.idleMainLooper(100);
        return pool;
    }

    private xActivityLessonActionPitch open() throws Exception {
        // The flag file marks the tutorial as seen. Finishing the tutorial writes the same file.
        AppFiles.write("lsn_swptexit.f", "valflag: true");
        xActivityLessonActionPitch a = start(null).get();
        load(a, ACOUSTIC);
        return a;
    }

    private static void click(xActivityLessonActionPitch a, int id) {
        a.findViewById(id).performClick();
        // 300 ms is enough for the work each tap posts.
        ShadowLooper.idleMainLooper(300);
    }

    private static String text(xActivityLessonActionPitch a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int played(AssetSoundPool pool, String set, int note) throws Exception {
        // Plays recorded for that sample since the pool was created or last cleared.
        return pool.getPathPlaybacks(sample(set, note)).size();
    }

    @Test
    public void tutorialShowsOnTheFirstRunThenTheLessonLoadsAtOnce() throws Exception {
        xActivityLessonActionPitch a = start(null).get();
        assertEquals(View.VISIBLE, a.prelaunchPanelContainer.getVisibility());
        // On the first run, no loader starts until the tutorial is finished.
        assertNull(a.lessonThread);

        click(a, R.id.prelaunchPageBtnFinish_1);
        assertTrue(new File(app.getFilesDir(), "lsn_swptexit.f").exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.spinnerContainer).getVisibility());
        load(a, ACOUSTIC);
        assertEquals(View.GONE, a.findViewById(R.id.spinnerContainer).getVisibility());
        assertEquals(View.VISIBLE, a.taskButtonsPanel.getVisibility());
        assertEquals("Start", a.startNextButton.getText().toString());

        // The flag now exists, so the second launch skips the tutorial.
        xActivityLessonActionPitch again = start(null).get();
        assertEquals(View.GONE, again.prelaunchPanelContainer.getVisibility());
        load(again, ACOUSTIC);
        assertEquals(View.VISIBLE, again.taskButtonsPanel.getVisibility());
    }

    @Test
    public void afterTheTutorialTheLoaderIsNotDrawnAndTheHiddenStartTakesNoTaps() throws Exception {
        xActivityLessonActionPitch a = start(null).get();
        View start = a.findViewById(R.id.prelaunchPageBtnFinish_1);
        int[] at = new int[2];
        start.getLocationInWindow(at);
        // The centre of the tutorial's Start button, taken before it is hidden.
        float x = at[0] + start.getWidth() / 2f, y = at[1] + start.getHeight() / 2f;
        click(a, R.id.prelaunchPageBtnFinish_1);
        load(a, ACOUSTIC);
        // A parent still draws a hidden child that holds an animation
        assertNull(a.findViewById(R.id.spinnerContainer).getAnimation());

        Thread loader = a.lessonThread;
        View window = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(300);
        // The same thread object means the tap on the hidden button started no new load.
        assertTrue(loader == a.lessonThread);
    }

    @Test
    public void failedSampleLoadOpensTheErrorScreen() throws Exception {
        AppFiles.write("lsn_swptexit.f", "valflag: true");
        xActivityLessonActionPitch a = start(null).get();
        AssetSoundPool pool = pool(a);
        // Note 30 reports a failed load. The lesson must open the error screen and finish.
        for (int note = 0; note <= 60; note++) pool.notifyPathLoaded(sample(ACOUSTIC, note), note != 30);
        a.lessonThread.join(5000);
        assertEquals(xActivityApplicationError.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void startPlaysTheRootThenTheSecondNoteAndShowNamesTheInterval() throws Exception {
        xActivityLessonActionPitch a = open();
        AssetSoundPool pool = pool(a);
        click(a, R.id.buttonStartNext);
        // Start plays the root at once: note 24, named C since 24 % 12 = 0.
        assertEquals(1, played(pool, ACOUSTIC, 24));
        assertEquals("C", text(a, R.id.textView_note1));
        assertEquals("?", text(a, R.id.textView_note2));
        assertEquals("Show", a.startNextButton.getText().toString());
        // The second note is not played yet.
        assertEquals(0, played(pool, ACOUSTIC, a.secondNoteIndex));

        Thread.sleep(2500);
        ShadowLooper.idleMainLooper(100);
        int second = -1;
        // 2.5 s is past the delay, so exactly one note in the octave above the root has played.
        for (int note = 25; note <= 36; note++) {
            if (played(pool, ACOUSTIC, note) == 1) second = note;
        }
        assertTrue(second > 24);

        click(a, R.id.buttonStartNext);
        // Labels indexed by semitones above the root. For example, second 31 gives 7, "Perfect 5th
        // up", and NAMES[31 % 12] = "G" with no sharp.
        String[] labels = {"", "", "Major 2nd", "", "Major 3rd", "Perfect 4th", "", "Perfect 5th", "", "Major 6th", "", "Major 7th", "Octave"};
        assertEquals(labels[second - 24] + " up", text(a, R.id.textView_taskLabel));
        assertEquals(NAMES[second % 12], text(a, R.id.textView_note2));
        assertEquals(SHARPS.contains(second % 12) ? "♯" : "", text(a, R.id.textView_noteModifier2));
        assertEquals("Next", a.startNextButton.getText().toString());

        // Replay: the root at once, the second note two seconds later; a tap on a placeholder plays its note
        pool.clearPlayed();
        click(a, R.id.buttonReplay);
        assertEquals(1, played(pool, ACOUSTIC, 24));
        assertEquals(0, played(pool, ACOUSTIC, second));
        Thread.sleep(2500);
        assertEquals(1, played(pool, ACOUSTIC, second));
        click(a, R.id.notePlaceholderContainer2);
        assertEquals(2, played(pool, ACOUSTIC, second));
        click(a, R.id.notePlaceholderContainer1);
        assertEquals(2, played(pool, ACOUSTIC, 24));
    }

    @Test
    public void electricPianoSettingLoadsAndPlaysTheElectricSamples() throws Exception {
        // Sound type 1 selects the electric piano samples.
        AppFiles.write("settings_pitch.dat", new JSONObject().put("__version__", "16").put("sampleSoundType", 1).toString());
        AppFiles.write("lsn_swptexit.f", "valflag: true");
        xActivityLessonActionPitch a = start(null).get();
        AssetSoundPool pool = load(a, ELECTRIC);
        assertEquals(View.VISIBLE, a.taskButtonsPanel.getVisibility());
        click(a, R.id.buttonStartNext);
        assertEquals(1, played(pool, ELECTRIC, 24));
        assertEquals(0, played(pool, ACOUSTIC, 24));

        // another set is counted afresh: it is loading, not loaded
        a.tonePlayer.setSoundType(0);
        // After a change of sound type, loadStatus is back at 0 until the new set has loaded.
        assertEquals(0, a.tonePlayer.loadStatus);
    }

    @Test
    public void exitButtonBackAndSwipeUpCloseTheLessonAndReleaseThePlayer() throws Exception {
        // From the second launch a trial lesson asks for an interstitial; the stand-in never has one
        app.getSharedPreferences("app_shared_prefs", 0).edit().putInt("applnchcnt", 2).commit();
        // Three ways out: the exit button, back, and a swipe up of 100 px within 20 ms.
        for (int way = 0; way < 3; way++) {
            xActivityLessonActionPitch a = open();
            if (way == 0) {
                click(a, R.id.buttonExit);
            } else if (way == 1) {
                a.onBackPressed();
            } else {
                long t = SystemClock.uptimeMillis();
                a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 600, 0));
                a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 500, 0));
            }
            assertTrue(a.isFinishing());
            // Releasing the player clears its sample ids.
            assertNull(a.tonePlayer.sampleIds);
        }
    }

    @Test
    public void loaderStopsWhenTheLessonIsLeftWhileLoading() throws Exception {
        AppFiles.write("lsn_swptexit.f", "valflag: true");
        xActivityLessonActionPitch a = start(null).get();
        // Leaving while samples are still loading must also end the loader thread.
        click(a, R.id.buttonExit);
        a.lessonThread.join(5000);
        assertFalse(a.lessonThread.isAlive());
        assertTrue(a.isFinishing());
    }

    @Test
    public void shownTaskSurvivesRecreation() throws Exception {
        xActivityLessonActionPitch a = open();
        click(a, R.id.buttonStartNext);
        // Start, then Show: this is the task state that is saved.
        click(a, R.id.buttonStartNext);
        Bundle state = new Bundle();
        a.onSaveInstanceState(state);

        xActivityLessonActionPitch b = start(state).get();
        // 2 is the state reached after Start and Show.
        assertEquals(2, b.taskState);
        assertEquals(a.secondNoteIndex, b.secondNoteIndex);
        assertEquals(a.currentIntervalTitle, text(b, R.id.textView_taskLabel));
        assertEquals("Next", b.startNextButton.getText().toString());
    }

    @Test
    public void intervalTableCountsSemitones() throws Exception {
        xActivityLessonActionPitch a = open();
        Map<String, Integer> table = new HashMap<>();
        String[] types = {"type2ndMin", "type2ndMaj", "type3rdMin", "type3rdMaj", "type4th", "type4thAug", "type5thDim", "type5th",
            "type6thMin", "type6thMaj", "type7thMin", "type7thMaj", "typeOctave", "type9thFlat", "type9th", "type9thSharp",
            "type11thFlat", "type11th", "type11thSharp", "type13thFlat", "type13th", "type13thSharp"};
        // Same order as types. For example, type9th is 14 semitones, an octave plus 2.
        int[] semitones = {1, 2, 3, 4, 5, 6, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22};
        for (int i = 0; i < types.length; i++) table.put(types[i], semitones[i]);
        assertEquals(table, a.intervalSemitones);
    }

    /** Intervals (semitones) and notes of the tasks generated from the given count on. */
    private static void run(xActivityLessonActionPitch a, long fromCount, Set<Integer> sizes, Set<Integer> notes) {
        // 40 tasks per run. The correct count is reset before each task, so every task is
        // generated at fromCount.
        for (int i = 0; i < 40; i++) {
            a.correctCount = fromCount;
            click(a, R.id.buttonStartNext); // Start / Next
            // Size in semitones, whichever of the two notes is higher.
            sizes.add(Math.abs(a.secondNoteIndex - a.rootNoteIndex));
            notes.add(a.rootNoteIndex);
            notes.add(a.secondNoteIndex);
            click(a, R.id.buttonStartNext); // Show
        }
    }

    @Test
    public void moreIntervalsAfterTwelveTasksAndExtendedOnesWithAWiderRangeAfterTwentyFour() throws Exception {
        xActivityLessonActionPitch a = open();
        // A fixed seed makes the 120 generated tasks repeat on every run.
        a.random.setSeed(9);
        Set<Integer> sizes = new HashSet<>();
        Set<Integer> notes = new HashSet<>();
        run(a, 0, sizes, notes);
        // From count 0, only major and perfect intervals up to the octave appear, and every note
        // lies between 12 and 36.
        assertTrue(Arrays.asList(2, 4, 5, 7, 9, 11, 12).containsAll(sizes));
        assertTrue(notes.stream().allMatch(n -> n >= 12 && n <= 36));

        sizes.clear();
        run(a, 13, sizes, notes);
        // From 13 on, the minor and augmented sizes appear, still within an octave.
        assertTrue(sizes.stream().allMatch(n -> n <= 12));
        assertTrue(sizes.stream().anyMatch(n -> Arrays.asList(1, 3, 6, 8, 10).contains(n)));
        assertTrue(notes.stream().allMatch(n -> n >= 12 && n <= 36));

        sizes.clear();
        // notes keeps the first two runs' notes, which all lie in 12 to 36, so any note outside
        // that range comes from this run.
        run(a, 25, sizes, notes);
        assertTrue(sizes.stream().anyMatch(n -> n > 12));
        assertTrue(notes.stream().anyMatch(n -> n < 12));
        assertTrue(notes.stream().anyMatch(n -> n > 36));
    }
}
