/*
 * Robolectric tests of the intervals lesson activity: each writes settings_intervals.dat and,
 * where needed, the tutorial flag files, launches the activity and drives it with taps on the task
 * text, swipes, MIDI note-on messages or direct showInterval calls. Custom interval presets live
 * in the static CustomSettingsRegistry, so each test starts with an empty list. Tests read public
 * fields (recentTaskKey, expectedNotes, playedNotes, awaitingCorrectNote) and the formula and
 * keyboard views to check what was drawn and how input was judged.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntervalsLessonTest {

    /**
     * The Robolectric application, cast so tests can change the licence type.
     */
    private final xApplication app = (xApplication) RuntimeEnvironment.getApplication();

    /**
     * intervalPresets is static and would otherwise keep presets added by an earlier test.
     */
    @Before
    public void dropPresets() {
        CustomSettingsRegistry.intervalPresets.clear();
    }

    /** Writes settings_intervals.dat: only the given roots and types on, then the given options. */
    private void settings(List<String> on, Object... options) throws Exception {
        JSONObject json = new JSONObject().put("__version__", "16");
        for (String key : CustomSettingsRegistry.createDefaultSettings("intervals").keySet()) {
            if (key.startsWith("root") || key.startsWith("type")) {
                json.put(key, on.contains(key));
            }
        }
        for (int i = 0; i < options.length; i += 2) {
            json.put((String) options[i], options[i + 1]);
        }
        AppFiles.write("settings_intervals.dat", json.toString());
    }

    /** The lesson as its home's Play opens it. */
    private ActivityController<xActivityLessonActionIntervals> start() {
        Intent intent = new Intent(app, xActivityLessonActionIntervals.class).putExtra("lessonKey", "intervals");
        ActivityController<xActivityLessonActionIntervals> c = Robolectric.buildActivity(xActivityLessonActionIntervals.class, intent).setup();
        ShadowLooper.idleMainLooper(600);
        return c;
    }

    /** A tap on the task's text. */
    private static void tap(xActivityLessonActionIntervals a) {
        int[] xy = new int[2];
        a.intervalTypeView.getLocationInWindow(xy);
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + 1, xy[1] + 1, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[0] + 1, xy[1] + 1, 0));
        ShadowLooper.idleMainLooper(600);
    }

    /** Note-on messages into the lesson's MIDI receiver, then the delayed check on the UI thread. */
    private static void play(xActivityLessonActionIntervals a, int... notes) throws Exception {
        // 0x90 is a MIDI note-on on channel 1 with velocity 100.
        for (int note : notes) {
            a.midiInput.receiver.onSend(new byte[] {(byte) 0x90, (byte) note, 100}, 0, 3, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 200 rounds of 10 ms real time while notes are still pending and the looper
        // has nothing due, so the real-time delayed check can become due; then idles to run it and
        // any animation.
        for (int i = 0; i < 200 && !a.playedNotes.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper(600);
    }

    /**
     * Without flag files the tutorial shows first; finishing its two pages reveals the task, and a
     * second launch skips the tutorial.
     */
    @Test
    public void tutorialPagesShowOnce() throws Exception {
        settings(Arrays.asList("rootC", "type5th"));
        xActivityLessonActionIntervals a = start().get();
        assertEquals(View.VISIBLE, a.prelaunchPanel.getVisibility());
        assertEquals(View.VISIBLE, a.prelaunchSwipeClosePage.getVisibility());

        a.findViewById(R.id.prelaunchPageBtnNext).performClick();
        a.findViewById(R.id.prelaunchPageBtnFinish).performClick();
        ShadowLooper.idleMainLooper(600);
        assertEquals(View.GONE, a.prelaunchPanel.getVisibility());
        // type5th is labelled P5 when no abbreviation is stored.
        assertEquals("P5", a.intervalTypeView.getText().toString());

        xActivityLessonActionIntervals again = start().get();
        assertEquals(View.GONE, again.prelaunchPanel.getVisibility());
        assertEquals("P5", again.intervalTypeView.getText().toString());
    }

    /**
     * Two roots times two built-in types give four tasks; the custom preset is added under the
     * trial licence and must never be drawn.
     */
    @Test
    public void tasksComeFromTheEnabledSettingsOnly() throws Exception {
        settings(Arrays.asList("rootD", "rootFSharp", "type3rdMin", "type5th"));
        AppFiles.setTutorialSeen();
        // A stored abbreviation replaces the label of type5th with "Fifth".
        app.getSharedPreferences("app_shared_prefs", 0).edit().putString("interval_abbr_type5th", "Fifth").commit();
        QuizEntity custom = new QuizEntity();
        custom.setContainerId("custom_1");
        custom.setEntityType("__type_interval__");
        custom.setFullTitle("Tenth");
        custom.setShortTitle("10");
        custom.setFormulaNotes(new Float[] {8f});
        CustomSettingsRegistry.intervalPresets.add(custom);

        xActivityLessonActionIntervals a = start().get();
        HashSet<String> shown = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            // The first four tasks are all distinct; the fifth and sixth only have to come from
            // the enabled settings.
            assertTrue(i >= 4 || shown.add(a.recentTaskKey));
            assertTrue(a.recentTaskKey, Arrays.asList("rootD", "rootFSharp").contains(a.rootTone));
            assertTrue(a.recentTaskKey, Arrays.asList("type3rdMin", "type5th").contains(a.intervalType));
            assertEquals(a.intervalType.equals("type5th") ? "Fifth" : "m3", a.intervalTypeView.getText().toString());
            // For F sharp the root key text shows G.
            assertEquals(a.rootTone.equals("rootD") ? "D" : "G", a.rootKeyView.getText().toString());
            tap(a);
        }
    }

    /**
     * Only root C is on and no built-in type, so the custom presets are the only candidates.
     */
    @Test
    public void customIntervalsNeedTheFullLicenceAndGetAFormula() throws Exception {
        settings(Arrays.asList("rootC"));
        AppFiles.setTutorialSeen();
        // 6.5 and 7.5 whole tones are 13 and 15 semitones, a flat and a sharp ninth.
        for (float wholeTones : new float[] {6.5f, 7.5f}) {
            QuizEntity custom = new QuizEntity();
            custom.setContainerId("custom_" + wholeTones);
            custom.setEntityType("__type_interval__");
            custom.setFullTitle("Ninth " + wholeTones);
            custom.setShortTitle(wholeTones == 6.5f ? "b9" : "#9");
            custom.setFormulaNotes(new Float[] {wholeTones});
            CustomSettingsRegistry.intervalPresets.add(custom);
        }
        // Under the trial licence no type is left to draw and launching throws.
        assertThrows(RuntimeException.class, this::start);

        app.setLicenseType("full");
        xActivityLessonActionIntervals a = start().get();
        HashSet<String> shown = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            assertTrue(shown.add(a.recentTaskKey));
            boolean flat = a.intervalTypeView.getText().toString().equals("b9");
            // The second expected note lies 13 semitones above the root for b9 and 15 for #9.
            assertEquals(flat ? 13 : 15, a.expectedNotes.get(1) - a.expectedNotes.get(0));
            // The ninth sits in formula slot 2 (index 1), flagged flat for b9 and sharp for #9.
            assertEquals(flat ? View.VISIBLE : View.GONE, a.formulaView.flatModifierViews.get(1).getVisibility());
            assertEquals(flat ? View.GONE : View.VISIBLE, a.formulaView.sharpModifierViews.get(1).getVisibility());
            tap(a);
        }
    }

    /**
     * No flag files are written, so with MIDI on the swipe start page shows; its finish button
     * writes lsn_swptexit.f and starts the five-second timer (timerValIndex 3).
     */
    @Test
    public void timerMovesOnAndSurvivesPauses() throws Exception {
        settings(Arrays.asList("rootC", "rootD", "type5th"), "useTimer", true, "timerValIndex", 3, "useMidiKeyboard", true);
        ActivityController<xActivityLessonActionIntervals> c = start();
        xActivityLessonActionIntervals a = c.get();
        assertEquals(View.VISIBLE, a.prelaunchSwipeStartPage.getVisibility());
        a.findViewById(R.id.prelaunchPageBtnFinish_1).performClick();
        ShadowLooper.idleMainLooper(600);
        assertTrue(new File(app.getFilesDir(), "lsn_swptexit.f").exists());
        assertEquals("00:05", a.timerTextView.getText().toString());

        String first = a.recentTaskKey;
        // Up to ten seconds of real time, idling every 100 ms, for the timer to expire and a new
        // task to be drawn.
        for (int i = 0; i < 100 && first.equals(a.recentTaskKey); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(first, a.recentTaskKey);

        // a pause before and after a right answer (which stops the timer); the next key's task
        // starts its own timer
        c.pause().resume();
        // The expected notes shifted by 52 are played as MIDI notes; they are judged right, and
        // the right answer stops the timer.
        play(a, a.expectedNotes.get(0) + 52, a.expectedNotes.get(1) + 52);
        assertTrue(a.awaitingCorrectNote);
        c.pause().resume();
        // The next key moves on, and the new task starts its own timer at 00:05 despite the
        // pauses.
        play(a, 60);
        assertEquals("00:05", a.timerTextView.getText().toString());
        c.pause().stop();

        // with the tutorial seen, the first task's content is hidden until its show animation reveals it
        xActivityLessonActionIntervals b = start().get();
        assertEquals(View.VISIBLE, b.taskMainContent.getVisibility());
        // Stops the second lesson's timer so its ticks do not outlive the test.
        b.stopTimer();
    }

    /**
     * Only C and a fifth are on, so the right answer is known: a wrong second note resets the
     * attempt, a right pair waits for the next key.
     */
    @Test
    public void midiIntervalCompletesOrResets() throws Exception {
        settings(Arrays.asList("rootC", "type5th"), "useMidiKeyboard", true);
        AppFiles.setTutorialSeen();
        xActivityLessonActionIntervals a = start().get();
        assertEquals(255, a.keysHighlightView.midiErrorLayer.getAlpha());

        // the root, then a major third instead of a fifth: reset, the root key cools down in red
        play(a, 60);
        play(a, 64);
        assertTrue(a.playedNotes.isEmpty());
        assertFalse(a.awaitingCorrectNote);
        View rootKey = a.keysHighlightView.noteViews.get(7);
        assertEquals(255, a.keysHighlightView.noteCooldownLayers.get(rootKey).getAlpha());

        // 72 and 79 are C and G an octave higher, so the octave does not matter; the notify panel
        // fades fully in.
        play(a, 72, 79);
        assertTrue(a.awaitingCorrectNote);
        assertEquals(1f, a.midiNotifyPanel.getAlpha(), 0.01f);

        // The key after a right answer only moves on, and the panel fades out.
        play(a, 50);
        assertEquals(0f, a.midiNotifyPanel.getAlpha(), 0.01f);

        // after a right answer a tap moves on, and the next key counts
        play(a, 48, 55);
        tap(a);
        play(a, 48);
        assertEquals(Arrays.asList(49), a.playedNotes);
    }

    @Test
    public void exitButtonAndSwipeUpFinish() throws Exception {
        settings(Arrays.asList("rootC", "type5th"));
        AppFiles.setTutorialSeen();
        app.getSharedPreferences("app_shared_prefs", 0).edit().putInt("applnchcnt", 2).commit();
        xActivityLessonActionIntervals a = start().get();
        a.findViewById(R.id.buttonExit).performClick();
        assertTrue(a.isFinishing());

        xActivityLessonActionIntervals b = start().get();
        long t = SystemClock.uptimeMillis();
        // Down at y = 800 and a move to 700, with no up event, already finish the lesson.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 800, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 700, 0));
        assertTrue(b.isFinishing());
    }

    /**
     * Recreation must keep both the task key and its title label.
     */
    @Test
    public void recreationKeepsTheTask() throws Exception {
        settings(Arrays.asList("rootC", "rootCSharp", "rootD", "type2ndMin", "type6thMaj", "type13th"));
        AppFiles.setTutorialSeen();
        ActivityController<xActivityLessonActionIntervals> c = start();
        String task = c.get().recentTaskKey;
        String label = c.get().intervalTitleView.getText().toString();

        c.recreate();
        assertEquals(task, c.get().recentTaskKey);
        assertEquals(label, c.get().intervalTitleView.getText().toString());

        // a saved custom interval that is no longer there gives a fresh task
        Bundle saved = new Bundle();
        // A hand-built saved state naming a custom interval type that the registry does not hold.
        saved.putInt("hand_selector", 0);
        saved.putString("interval_type", "custom_gone");
        saved.putString("root_tone", "rootC");
        saved.putString("recent_task_key", "custom_gone_rootC");
        xActivityLessonActionIntervals fresh = Robolectric.buildActivity(xActivityLessonActionIntervals.class, c.get().getIntent()).setup(saved).get();
        // The lesson falls back to a type it knows rather than failing on the missing one.
        assertTrue(fresh.intervalValues.containsKey(fresh.intervalType));
    }

    /**
     * Each built-in interval at root C: its span in semitones, the highlighted formula slots, the
     * slot's number and its flat or sharp sign.
     */
    @Test
    public void builtInIntervalValuesAndFormulas() throws Exception {
        settings(Arrays.asList("rootC", "type5th"));
        AppFiles.setTutorialSeen();
        xActivityLessonActionIntervals a = start().get();
        // type, semitones, degree in the formula, its sign (-1 flat, 1 sharp)
        Object[][] table = {
            {"type2ndMin", 1, 2, -1}, {"type2ndMaj", 2, 2, 0}, {"type3rdMin", 3, 3, -1}, {"type3rdMaj", 4, 3, 0},
            {"type4th", 5, 4, 0}, {"type4thAug", 6, 4, 1}, {"type5thDim", 6, 5, -1}, {"type5th", 7, 5, 0},
            {"type6thMin", 8, 6, -1}, {"type6thMaj", 9, 6, 0}, {"type7thMin", 10, 7, -1}, {"type7thMaj", 11, 7, 0},
            {"typeOctave", 12, 8, 0}, {"type9th", 14, 9, 0}, {"type11th", 17, 11, 0}, {"type13th", 21, 13, 0},
        };
        for (Object[] row : table) {
            String type = (String) row[0];
            int degree = (Integer) row[2];
            // Degrees above the octave fold down by 7, e.g. 9th to 2, 11th to 4, 13th to 6; the
            // octave itself stays 8.
            int slot = degree > 8 ? degree - 7 : degree;
            a.showInterval(type, "rootC", false, 0);
            assertEquals(type, row[1], a.expectedNotes.get(1) - a.expectedNotes.get(0));
            // Slot 1 (the root) and the interval's slot are highlighted.
            assertEquals(type, Arrays.asList(1, slot), a.highlightedKeys);
            assertEquals(type, String.valueOf(slot), a.formulaView.noteIndexViews.get(slot - 1).getText().toString());
            // A flat sign shows only for rows with -1, a sharp only for +1, e.g. type4thAug shows
            // a sharp on slot 4.
            assertEquals(type, (Integer) row[3] < 0 ? View.VISIBLE : View.GONE, a.formulaView.flatModifierViews.get(slot - 1).getVisibility());
            assertEquals(type, (Integer) row[3] > 0 ? View.VISIBLE : View.GONE, a.formulaView.sharpModifierViews.get(slot - 1).getVisibility());
        }
    }
}
