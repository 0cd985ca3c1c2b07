/*
 * Robolectric tests of the chords lesson activity: each writes a settings file and flag files into
 * the app's files directory, launches the activity, then drives it with taps, swipes, MIDI note-on
 * messages or direct showChord calls. The main looper is paused, so delayed work runs only when a
 * test idles it; the MIDI check and the timer also depend on real elapsed time, hence the sleeps.
 * Tests read the lesson's public fields (recentTaskKey, chordNotes, playedNotes, answerPending) to
 * see which chord was drawn and how input was judged.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChordsLessonTest {

    /**
     * All twelve root keys; writeSettings sets each one explicitly, so a root left out of the
     * enabled list is false rather than taking a default.
     */
    private static final String[] ALL_ROOTS = {"rootC", "rootCSharp", "rootD", "rootDSharp", "rootE", "rootF",
            "rootFSharp", "rootG", "rootGSharp", "rootA", "rootASharp", "rootB"};
    /**
     * Voicing keys as stored in the settings file; showChord takes differently spelled keys for
     * the inversions (see eachVoicingOfMajorSeventh).
     */
    private static final String[] ALL_VERSIONS = {"orig", "rootless", "inversion_1", "inversion_2", "inversion_3"};
    /** The built-in chord types and their notes in semitones above the root. */
    private static final Map<String, Integer[]> TYPES = new LinkedHashMap<>();
    static {
        TYPES.put("typeTriadMaj", new Integer[] {0, 4, 7});
        TYPES.put("typeTriadMajSharp5", new Integer[] {0, 4, 8});
        TYPES.put("typeTriadMajFlat5", new Integer[] {0, 4, 6});
        TYPES.put("typeTriadMinor", new Integer[] {0, 3, 7});
        TYPES.put("typeTriadMinorFlat5", new Integer[] {0, 3, 6});
        TYPES.put("typeTriadSus2", new Integer[] {0, 2, 7});
        TYPES.put("typeTriadSus4", new Integer[] {0, 5, 7});
        TYPES.put("typeBlockMaj7", new Integer[] {0, 4, 7, 11});
        TYPES.put("typeBlockMaj7Sharp5", new Integer[] {0, 4, 8, 11});
        TYPES.put("typeBlockMaj7Flat5", new Integer[] {0, 4, 6, 11});
        TYPES.put("typeBlockMaj6", new Integer[] {0, 4, 7, 9});
        TYPES.put("typeBlockDom7", new Integer[] {0, 4, 7, 10});
        TYPES.put("typeBlockDom7Sharp5", new Integer[] {0, 4, 8, 10});
        TYPES.put("typeBlockDom7Flat5", new Integer[] {0, 4, 6, 10});
        TYPES.put("typeBlockDom7Sus2", new Integer[] {0, 2, 7, 10});
        TYPES.put("typeBlockDom7Sus4", new Integer[] {0, 5, 7, 10});
        TYPES.put("typeBlockMin7", new Integer[] {0, 3, 7, 10});
        TYPES.put("typeBlockMin7Flat5", new Integer[] {0, 3, 6, 10});
        TYPES.put("typeBlockMin6", new Integer[] {0, 3, 7, 9});
        TYPES.put("typeBlockMinMaj7", new Integer[] {0, 3, 7, 11});
        TYPES.put("typeBlockDim7", new Integer[] {0, 3, 6, 9});
        TYPES.put("typeExtMaj7_9", new Integer[] {0, 4, 7, 11, 14});
        TYPES.put("typeExtMin7_9", new Integer[] {0, 3, 7, 10, 14});
        TYPES.put("typeExtDom7_9", new Integer[] {0, 4, 7, 10, 14});
        TYPES.put("typeExtDom7_sharp9", new Integer[] {0, 4, 7, 10, 15});
        TYPES.put("typeExtDom7_flat9", new Integer[] {0, 4, 7, 10, 13});
    }

    /**
     * The Robolectric application; the custom chord test casts it to xApplication to change the
     * licence.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes settings_chords.dat as the settings screen stores it: only the named roots, types and versions on. */
    private void writeSettings(JSONObject options, String... enabled) throws Exception {
        // JSONObject.put returns the same object, so the caller's options are extended in place
        // and written together with the root, type and version flags.
        JSONObject json = options.put("__version__", "16").put("handSelection", false);
        for (String[] keys : new String[][] {ALL_ROOTS, TYPES.keySet().toArray(new String[0]), ALL_VERSIONS})
            for (String key : keys) json.put(key, Arrays.asList(enabled).contains(key));
        // Replaces any settings_chords.dat an earlier launch in the same test left behind.
        AppFiles.write("settings_chords.dat", json.toString());
    }

    /**
     * setup() takes the activity through create, start and resume, so the first chord is already
     * chosen when this returns.
     */
    private ActivityController<xActivityLessonActionChords> launch() {
        Intent intent = new Intent(context, xActivityLessonActionChords.class).putExtra("lessonKey", "chords");
        return Robolectric.buildActivity(xActivityLessonActionChords.class, intent).setup();
    }

    /**
     * Advances the paused main looper's clock by ms, running every task due by then; animations
     * and delayed posts need this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Equal fromY and toY give a plain tap (down, up); differing ones add a move, and 200 to 100
     * is the upward swipe that exits. All events are at x = 150.
     */
    private static void touch(xActivityLessonActionChords lesson, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        lesson.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, fromY, 0));
        if (toY != fromY) lesson.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, toY, 0));
        lesson.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, toY, 0));
        // One second of looper time lets the hide and show animations that a tap starts finish
        // before the caller inspects the next chord.
        idle(1000);
    }

    /** Hands the notes to MidiInput's receiver one right after another, as a keyboard would. */
    private static void play(xActivityLessonActionChords lesson, int... notes) {
        // 0x90 is a MIDI note-on on channel 1 with velocity 100; offset 0 and count 3 cover the
        // whole message.
        for (int note : notes) lesson.midiInput.receiver.onSend(new byte[] {(byte) 0x90, (byte) note, 100}, 0, 3, 0);
    }

    /** Waits (real time) until the check scheduled 100 ms after the last note has run on the main thread. */
    private static void awaitCheck(xActivityLessonActionChords lesson) throws InterruptedException {
        // Up to 40 rounds of 50 ms, about two seconds of real time; idle() runs whatever became
        // due, including the check that empties playedNotes.
        for (int i = 0; i < 40 && !lesson.playedNotes.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the check never ran within the two seconds.
        assertTrue(lesson.playedNotes.isEmpty());
    }

    /**
     * No flag files are written, so the tutorial panel covers the task until its pages are
     * finished; the finished tutorial leaves state behind so that a second launch in the same test
     * skips it.
     */
    @Test
    public void tutorialShowsOnceThenTheChord() {
        xActivityLessonActionChords lesson = launch().get();
        assertEquals(View.VISIBLE, lesson.prelaunchPanel.getVisibility());
        assertEquals(View.VISIBLE, lesson.swipeToClosePage.getVisibility());
        assertEquals(View.GONE, lesson.taskContentPanel.getVisibility());

        lesson.findViewById(R.id.prelaunchPageBtnNext).performClick();
        idle(1000);
        lesson.findViewById(R.id.prelaunchPageBtnFinish).performClick();
        idle(1000);
        assertEquals(View.GONE, lesson.prelaunchPanel.getVisibility());
        assertEquals(View.VISIBLE, lesson.taskContentPanel.getVisibility());
        assertFalse(lesson.rootKeyText.getText().toString().isEmpty());

        xActivityLessonActionChords again = launch().get();
        assertFalse(again.prelaunchShown);
        assertEquals(View.GONE, again.prelaunchPanel.getVisibility());
        assertNotNull(again.recentTaskKey);
    }

    /**
     * Two roots times two types give four combinations; four draws must show each exactly once,
     * proving both that disabled keys are never drawn and that draws do not repeat before the set
     * is used up.
     */
    @Test
    public void tapsGiveChordsFromEnabledSettingsOnlyWithoutRepeats() throws Exception {
        writeSettings(new JSONObject(), "rootD", "rootFSharp", "typeTriadMinor", "typeBlockDom7", "rootless");
        // A user abbreviation in shared preferences replaces the label of the minor triad, so it
        // shows "min" while the dominant seventh keeps "7".
        context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit()
                .putString("chord_abbr_typeTriadMinor", "min").commit();
        AppFiles.setTutorialSeen();
        xActivityLessonActionChords lesson = launch().get();
        HashSet<String> shown = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            shown.add(lesson.recentTaskKey);
            assertEquals("rootless", lesson.versionKey);
            assertEquals(lesson.chordType.equals("typeTriadMinor") ? "min" : "7", lesson.chordTypeText.getText().toString());
            // F sharp is shown as G flat (sharpsAsFlats is on by default)
            assertEquals(lesson.rootTone.equals("rootD") ? "D" : "Gb",
                    lesson.rootKeyText.getText() + (lesson.rootModifierText.getVisibility() == View.VISIBLE ? lesson.rootModifierText.getText().toString() : ""));
            // The tap at y = 150 with no movement moves on to the next chord.
            touch(lesson, 150, 150);
        }
        assertEquals(new HashSet<>(Arrays.asList("rootD_typeTriadMinor", "rootD_typeBlockDom7",
                "rootFSharp_typeTriadMinor", "rootFSharp_typeBlockDom7")), shown);
    }

    /**
     * Five seconds of timer, checked against pauses both while it runs and right after it expires.
     */
    @Test
    public void timerMovesOnAndSurvivesPauses() throws Exception {
        // With timerValIndex 3 the timer text starts at 00:05.
        writeSettings(new JSONObject().put("useTimer", true).put("timerValIndex", 3),
                "rootC", "rootD", "typeTriadMaj", "typeTriadMinor", "orig");
        AppFiles.setTutorialSeen();
        ActivityController<xActivityLessonActionChords> controller = launch();
        xActivityLessonActionChords lesson = controller.get();
        idle(1000); // the show animation reveals the chord and starts the 5 s timer
        assertEquals(View.VISIBLE, lesson.mainContent.getVisibility());
        assertEquals("00:05", lesson.timerText.getText().toString());
        // A pause while the timer runs must neither stop it nor let the chord change early.
        controller.pause().resume();
        String first = lesson.recentTaskKey;
        long end = System.currentTimeMillis() + 10000;
        // Runs one looper task per 20 ms of real time, up to ten seconds, until the lesson clears
        // its timer; running one at a time stops the loop right after the last tick, inside the
        // hide animation.
        while (lesson.timer != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).runOneTask(); // one at a time, to stop right after the last tick
        }
        // the time is up and the hide animation runs: a pause now must not start a second timer
        controller.pause().resume();
        idle(1000);
        // After the hide and show animations a new chord is drawn and exactly one new timer runs;
        // stopTimer ends it so its ticks do not outlive the test.
        assertNotEquals(first, lesson.recentTaskKey);
        assertNotNull(lesson.timer);
        lesson.stopTimer();
    }

    /**
     * Only C major root position is enabled, so the expected chord is known; notes count as one
     * chord only when they arrive within 100 ms of each other.
     */
    @Test
    public void midiChordCountsOnlyWhenRightAndWithin100ms() throws Exception {
        writeSettings(new JSONObject().put("useMidiKeyboard", true), "rootC", "typeTriadMaj", "orig");
        AppFiles.setTutorialSeen();
        xActivityLessonActionChords lesson = launch().get();

        // 60 alone, then 64 and 67 after 250 ms: the notes are too far apart to be taken as one
        // chord.
        play(lesson, 60);
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idle();
        play(lesson, 64, 67);
        awaitCheck(lesson);
        assertFalse(lesson.answerPending); // too far apart

        // 60, 63, 67 is C minor: wrong type, so nothing is pending.
        play(lesson, 60, 63, 67);
        awaitCheck(lesson);
        assertFalse(lesson.answerPending); // C minor

        // 48, 52, 55 is C major an octave below 60, 64, 67, so the match ignores the octave.
        play(lesson, 48, 52, 55);
        awaitCheck(lesson);
        assertTrue(lesson.answerPending); // C major, one octave lower
        // Half a second of looper time lets the notify panel fade fully in.
        idle(500);
        assertEquals(1f, lesson.midiNotifyPanel.getAlpha(), 0f);

        // With one possible chord the next draw repeats it; 72, 76, 79 is C major an octave higher
        // and counts again.
        touch(lesson, 150, 150); // a tap moves on; the same chord comes again (one choice only)
        play(lesson, 72, 76, 79);
        awaitCheck(lesson);
        assertTrue(lesson.answerPending);
        idle(500);

        // The key played after a right answer only moves on: it is cleared from playedNotes and
        // the panel fades out.
        play(lesson, 30); // the next key moves on and is not counted
        idle(1000);
        assertFalse(lesson.answerPending);
        assertTrue(lesson.playedNotes.isEmpty());
        assertEquals(0f, lesson.midiNotifyPanel.getAlpha(), 0f);
    }

    /**
     * A launch count of 2 is stored, yet the exit button finishes at once because no interstitial
     * ad was ever loaded.
     */
    @Test
    public void exitByButtonAndBySwipeUp() throws Exception {
        AppFiles.setTutorialSeen();
        context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit().putInt("applnchcnt", 2).commit();
        xActivityLessonActionChords lesson = launch().get();
        lesson.findViewById(R.id.buttonExit).performClick();
        assertTrue(lesson.isFinishing()); // no ad is there to show

        xActivityLessonActionChords other = launch().get();
        // An upward move of 100 px from y = 200 finishes the lesson.
        touch(other, 200, 100);
        assertTrue(other.isFinishing());
    }

    /**
     * Recreation must restore the drawn chord from saved state rather than drawing a new one.
     */
    @Test
    public void recreationKeepsTheChord() throws Exception {
        AppFiles.setTutorialSeen();
        ActivityController<xActivityLessonActionChords> controller = launch();
        xActivityLessonActionChords before = controller.get();
        String task = before.recentTaskKey, version = before.versionKey;
        // A copy is kept, since the old activity's chordNotes is compared with the new one's.
        Object notes = before.chordNotes.clone();
        xActivityLessonActionChords after = controller.recreate().get();
        assertNotEquals(before, after);
        assertEquals(task, after.recentTaskKey);
        assertEquals(version, after.versionKey);
        assertEquals(notes, after.chordNotes);

        // a saved custom chord that is no longer there gives a fresh chord
        Bundle saved = new Bundle();
        // A hand-built saved state naming a custom chord type that the registry does not hold.
        saved.putInt("hand_selector", 0);
        saved.putString("chord_type", "custom_gone");
        saved.putString("root_tone", "rootC");
        saved.putString("version_key", "orig");
        saved.putString("recent_task_key", "custom_gone_rootC");
        xActivityLessonActionChords fresh = Robolectric.buildActivity(xActivityLessonActionChords.class, after.getIntent()).setup(saved).get();
        // The lesson falls back to a fresh built-in chord instead of failing on the missing type.
        assertTrue(TYPES.containsKey(fresh.chordType));
    }

    /**
     * Each built-in type at root C, root position: the notes are 8 plus each semitone offset, e.g.
     * typeBlockDom7 gives 8, 12, 15, 18.
     */
    @Test
    public void builtInChordTypesGiveTheirNotes() throws Exception {
        AppFiles.setTutorialSeen();
        xActivityLessonActionChords lesson = launch().get();
        for (Map.Entry<String, Integer[]> type : TYPES.entrySet()) {
            lesson.showChord(type.getKey(), "rootC", "orig", false, 0);
            Integer[] expected = new Integer[type.getValue().length];
            for (int i = 0; i < expected.length; i++) expected[i] = 8 + type.getValue()[i]; // rootC is note 8
            assertEquals(type.getKey(), Arrays.asList(expected), lesson.chordNotes);
        }
    }

    /**
     * The major seventh at root C in root position is 8, 12, 15, 19; rootless drops 8; inversion 1
     * raises 8 an octave to 20; inversion 2 also raises 12 to 24; inversion 3 also raises 15 to
     * 27.
     */
    @Test
    public void eachVoicingOfMajorSeventh() throws Exception {
        AppFiles.setTutorialSeen();
        xActivityLessonActionChords lesson = launch().get();
        String[][] voicings = {{"orig", "8,12,15,19"}, {"rootless", "12,15,19"}, {"chordInversion_1", "12,15,19,20"},
                {"chordInversion_2", "15,19,20,24"}, {"chordInversion_3", "19,20,24,27"}};
        for (String[] voicing : voicings) {
            lesson.showChord("typeBlockMaj7", "rootC", voicing[0], false, 0);
            // List toString stripped of brackets and spaces, e.g. "[8, 12, 15, 19]" becomes
            // "8,12,15,19".
            assertEquals(voicing[0], voicing[1], lesson.chordNotes.toString().replaceAll("[\\[\\] ]", ""));
        }
    }

    @Test
    public void inversionOfCustomChordWithOctavesDropsEachDoubledNote() throws Exception {
        // C G C G: the second inversion raises C and G onto the upper C and G
        QuizEntity chord = new QuizEntity();
        // A custom chord preset whose formula gives the steps between successive notes in whole
        // tones.
        chord.setContainerId("custom_fifths");
        chord.setEntityType("__type_chord__");
        chord.setShortTitle("5+8");
        chord.setFullTitle("Fifths");
        // Steps of 3.5, 2.5 and 3.5 whole tones are 7, 5 and 7 semitones: from root 8 the notes
        // are 8, 15, 20, 27.
        chord.setFormulaNotes(new Float[] {3.5f, 2.5f, 3.5f});
        // The registry is static: presets other test classes left behind would be drawn too.
        CustomSettingsRegistry.chordPresets.clear();
        CustomSettingsRegistry.chordPresets.add(chord);
        try {
            ((xApplication) context).setLicenseType("full");
            // Only root C and the second inversion are on and no built-in type, so the custom
            // chord is the only choice.
            writeSettings(new JSONObject(), "rootC", "inversion_2");
            AppFiles.setTutorialSeen();
            xActivityLessonActionChords lesson = launch().get();
            assertEquals("rootC_custom_fifths", lesson.recentTaskKey);
            // The second inversion raises 8 to 20 and 15 to 27, which are already present; each
            // doubled note is dropped, leaving 20 and 27.
            assertEquals(Arrays.asList(20, 27), lesson.chordNotes);
        } finally {
            // Removed even when an assertion fails, so the static registry does not carry the
            // preset into other tests.
            CustomSettingsRegistry.chordPresets.remove(chord);
        }
    }
}
