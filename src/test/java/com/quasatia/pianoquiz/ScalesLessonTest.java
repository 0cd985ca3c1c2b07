/*
 * Runs the scales lesson screen under Robolectric and checks the tutorial, task drawing, timer,
 * MIDI answers, recreation and scale formulas. Settings are written through AppFiles before launch
 * so the screen starts with them, and most tests mark the tutorial seen so the task shows at once.
 * Time moves by idling the paused main looper; taps and MIDI note messages are fed straight into
 * the activity, and its fields are read to check the result. Tests that start a timer stop it at
 * the end.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScalesLessonTest {

    /**
     * Every root and mode key is written on each call, so a name left out of the lists is stored
     * as false rather than missing.
     */
    private static final String[] ALL_ROOTS = {"rootC", "rootCSharp", "rootD", "rootDSharp", "rootE", "rootF",
            "rootFSharp", "rootG", "rootGSharp", "rootA", "rootASharp", "rootB"};
    private static final String[] ALL_MODES = {"modeMajor", "modeDorian", "modePhrygian", "modeLydian",
            "modeMixolydian", "modeMinor", "modeMinorHarm", "modeMinorMel", "modeLocrian", "modePentaMaj", "modePentaMin"};

    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes settings_scales.dat as the settings screen stores it: only the named roots and modes on. */
    private void writeSettings(String options, String roots, String modes) throws Exception {
        // options is inserted as is, so it must be JSON members without a leading comma, e.g.
        // "\"useTimer\":true"; for roots "rootD,rootA" only those two come out true.
        StringBuilder json = new StringBuilder("{\"__version__\":\"16\",\"handSelection\":false,\"moveModifier\":false");
        if (!options.isEmpty()) json.append(',').append(options);
        for (String r : ALL_ROOTS) json.append(",\"").append(r).append("\":").append(Arrays.asList(roots.split(",")).contains(r));
        for (String m : ALL_MODES) json.append(",\"").append(m).append("\":").append(Arrays.asList(modes.split(",")).contains(m));
        json.append('}');
        AppFiles.write("settings_scales.dat", json.toString());
    }

    private ActivityController<xActivityLessonActionScales> launch() {
        // setup() takes the screen to resumed with lessonKey "scales".
        Intent intent = new Intent(context, xActivityLessonActionScales.class).putExtra("lessonKey", "scales");
        return Robolectric.buildActivity(xActivityLessonActionScales.class, intent).setup();
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs whatever falls due, which is how
        // animations and delays finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(xActivityLessonActionScales lesson) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap; the 1 s idle lets the next
        // task's animation run.
        lesson.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        lesson.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
        idle(1000);
    }

    private static void playNotes(xActivityLessonActionScales lesson, int... notes) {
        for (int note : notes) {
            // 0x90 is a MIDI note-on on the first channel with velocity 100; each note goes to the
            // receiver alone and is followed by 10 ms of idle.
            lesson.midiInput.receiver.onSend(new byte[] {(byte) 0x90, (byte) note, 100}, 0, 3, 0);
            idle(10);
        }
    }

    @Test
    public void tutorialPagesShowOnceThenTheTask() throws Exception {
        // No settings are written and the tutorial is not marked seen, so the first launch opens
        // on the tutorial pages.
        xActivityLessonActionScales lesson = launch().get();
        assertEquals(View.VISIBLE, lesson.prelaunchPanel.getVisibility());
        assertEquals(View.VISIBLE, lesson.prelaunchSwipeToClose.getVisibility());
        assertEquals(View.GONE, lesson.taskContentPanel.getVisibility());

        lesson.findViewById(R.id.prelaunchPageBtnNext).performClick();
        idle(1000);
        lesson.findViewById(R.id.prelaunchPageBtnFinish).performClick();
        idle(1000);
        // Finishing the tutorial writes these two flag files, and the second launch below no
        // longer shows it.
        assertTrue(new File(context.getFilesDir(), "lsn_swptexit.f").exists());
        assertTrue(new File(context.getFilesDir(), "lsn_tpfrntsk_tmr.f").exists());
        assertEquals(View.GONE, lesson.prelaunchPanel.getVisibility());
        assertEquals(View.VISIBLE, lesson.taskContentPanel.getVisibility());
        assertFalse(lesson.rootKeyText.getText().toString().isEmpty());

        // A second launch skips the tutorial and has already drawn exactly one task.
        xActivityLessonActionScales again = launch().get();
        assertFalse(again.prelaunchActive);
        assertEquals(View.GONE, again.prelaunchPanel.getVisibility());
        assertEquals(1, again.usedTasks.size());
    }

    @Test
    public void tapGivesNewTaskFromEnabledRootsAndModesOnly() throws Exception {
        // Two roots and two modes give four possible task keys, named root then mode, e.g.
        // "rootD_modeDorian".
        writeSettings("", "rootD,rootA", "modeDorian,modeLydian");
        AppFiles.setTutorialSeen();
        xActivityLessonActionScales lesson = launch().get();
        HashSet<String> shown = new HashSet<>();
        shown.add(lesson.recentTaskKey);
        for (int i = 0; i < 3; i++) {
            String before = lesson.recentTaskKey;
            tap(lesson);
            // Every tap must change the task, so no two neighbouring keys are equal.
            assertNotEquals(before, lesson.recentTaskKey);
            shown.add(lesson.recentTaskKey);
        }
        assertTrue(new HashSet<>(Arrays.asList("rootD_modeDorian", "rootD_modeLydian",
                "rootA_modeDorian", "rootA_modeLydian")).containsAll(shown));
    }

    @Test
    public void timerMovesOnByItself() throws Exception {
        // With timer index 3 the countdown is expected to show "00:05" once the task is revealed.
        writeSettings("\"useTimer\":true,\"timerValIndex\":3", "rootC,rootD", "modeMajor,modeMinor");
        AppFiles.setTutorialSeen();
        xActivityLessonActionScales lesson = launch().get();
        idle(1000); // the show animation reveals the task and starts the 5 s timer
        assertEquals(View.VISIBLE, lesson.mainContent.getVisibility());
        assertEquals("00:05", lesson.taskTimerText.getText().toString());
        String first = lesson.recentTaskKey;
        // The loop sleeps in real time as well as idling, so a timer working on the real clock can
        // fire and its posted work can run; it gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (lesson.usedTasks.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle(100);
        }
        // Two used tasks means the countdown ended and a second task was drawn without any tap.
        assertEquals(2, lesson.usedTasks.size());
        assertNotEquals(first, lesson.recentTaskKey);
        // Stops the timer so it does not keep running after the test.
        lesson.stopTimer();
    }

    @Test
    public void pauseWhileNoTimerRunsKeepsTheCountdownWorking() throws Exception {
        writeSettings("\"useTimer\":true,\"timerValIndex\":3", "rootC,rootD", "modeMajor,modeMinor");
        AppFiles.setTutorialSeen();
        ActivityController<xActivityLessonActionScales> controller = launch();
        xActivityLessonActionScales lesson = controller.get();
        idle(1000);
        controller.pause().resume();
        // the countdown runs out: the timer stops and the next task is on its way
        lesson.timerElapsed = lesson.timerSeconds;
        new ScalesTimerTask(lesson).run();
        // This pause falls while the timer is stopped and the next task is pending; after the idle
        // the new task must still arrive and its countdown restart at 00:05.
        controller.pause().resume();
        idle(1000);
        assertEquals(2, lesson.usedTasks.size());
        assertEquals("00:05", lesson.taskTimerText.getText().toString());
        lesson.stopTimer();
    }

    @Test
    public void midiRightSequenceCompletesAndWrongNoteResets() throws Exception {
        writeSettings("\"useMidiKeyboard\":true", "rootC", "modeMajor");
        AppFiles.setTutorialSeen();
        xActivityLessonActionScales lesson = launch().get();
        // no device here: the panel shows unavailable
        assertEquals(context.getColor(R.color.white), lesson.keysHighlightView.midiPanelView.getCurrentTextColor());

        // Only C major is enabled; 60 and 62 fit it but 63 does not, so the wrong third note
        // clears the answers back to none.
        playNotes(lesson, 60, 62, 63);
        assertEquals(0, lesson.answeredNotes.size());

        // 48 to 60 is C major over one octave, eight notes with steps 2 2 1 2 2 2 1; each of the
        // eight is expected to leave a green pulse.
        playNotes(lesson, 48, 50, 52, 53, 55, 57, 59, 60);
        assertTrue(lesson.sequenceComplete);
        assertEquals(8, lesson.keysHighlightView.greenPulseLayers.size());

        // a tap moves on; the new task starts clean: root pulsing, first key counts
        tap(lesson);
        assertFalse(lesson.sequenceComplete);
        assertEquals(1, lesson.keysHighlightView.bluePulseLayers.size());
        // 72 is a C, and C is the only root enabled, so it is accepted as the first note of the
        // new task.
        playNotes(lesson, 72);
        assertEquals(1, lesson.answeredNotes.size());
    }

    @Test
    public void exitFinishes() throws Exception {
        AppFiles.setTutorialSeen();
        xActivityLessonActionScales lesson = launch().get();
        // The exit button must finish the screen.
        lesson.findViewById(R.id.buttonExit).performClick();
        assertTrue(lesson.isFinishing());
    }

    @Test
    public void recreationKeepsTheTask() throws Exception {
        AppFiles.setTutorialSeen();
        ActivityController<xActivityLessonActionScales> controller = launch();
        String task = controller.get().recentTaskKey;
        CharSequence root = controller.get().rootKeyText.getText();
        // recreate() saves and restores instance state, so the same task key and root label must
        // come back.
        controller.recreate();
        assertEquals(task, controller.get().recentTaskKey);
        assertEquals(root.toString(), controller.get().rootKeyText.getText().toString());

        // a saved custom scale that is no longer there gives a fresh task
        Bundle saved = new Bundle();
        // A saved state naming a custom mode that no longer exists; the screen must fall back to
        // one of the eleven built-in modes.
        saved.putInt("hand_selector", 0);
        saved.putString("scale_mode", "custom_gone");
        saved.putString("root_tone", "rootC");
        saved.putString("recent_task_key", "custom_gone_rootC");
        // setup(saved) hands the bundle to the new activity as its saved instance state.
        xActivityLessonActionScales fresh = Robolectric.buildActivity(xActivityLessonActionScales.class, controller.get().getIntent()).setup(saved).get();
        assertTrue(Arrays.asList(ALL_MODES).contains(fresh.savedScaleMode));
    }

    @Test
    public void noRepeatUntilAllPairsWereShown() throws Exception {
        // Four pairs and nine shown tasks: the first plus eight draws.
        writeSettings("", "rootE,rootF", "modeMinor,modeLocrian");
        AppFiles.setTutorialSeen();
        xActivityLessonActionScales lesson = launch().get();
        ArrayList<String> shown = new ArrayList<>();
        shown.add(lesson.recentTaskKey);
        for (int i = 0; i < 8; i++) {
            lesson.nextRandomScale();
            // No task repeats the one just before it.
            assertNotEquals(shown.get(shown.size() - 1), lesson.recentTaskKey);
            shown.add(lesson.recentTaskKey);
        }
        // The first four are all different, so every pair appears before any of them repeats.
        assertEquals(4, new HashSet<>(shown.subList(0, 4)).size());
    }

    @Test
    public void scaleFormulasOfTheElevenModes() throws Exception {
        AppFiles.setTutorialSeen();
        xActivityLessonActionScales lesson = launch().get();
        Map<String, String> expected = new LinkedHashMap<>();
        // Each value is the shown formula, flats as "b" and sharps as "#", then "|" and the
        // semitone offsets from the first note of the sequence.
        expected.put("modeMajor", "1 2 3 4 5 6 7 1|0 2 4 5 7 9 11 12");
        expected.put("modeDorian", "1 2 b3 4 5 6 b7 1|0 2 3 5 7 9 10 12");
        expected.put("modePhrygian", "1 b2 b3 4 5 b6 b7 1|0 1 3 5 7 8 10 12");
        expected.put("modeLydian", "1 2 3 #4 5 6 7 1|0 2 4 6 7 9 11 12");
        expected.put("modeMixolydian", "1 2 3 4 5 6 b7 1|0 2 4 5 7 9 10 12");
        expected.put("modeMinor", "1 2 b3 4 5 b6 b7 1|0 2 3 5 7 8 10 12");
        expected.put("modeMinorHarm", "1 2 b3 4 5 b6 7 1|0 2 3 5 7 8 11 12");
        expected.put("modeMinorMel", "1 2 b3 4 5 6 7 1|0 2 3 5 7 9 11 12");
        expected.put("modeLocrian", "1 b2 b3 4 b5 b6 b7 1|0 1 3 5 6 8 10 12");
        expected.put("modePentaMaj", "1 2 3 5 6 1|0 2 4 7 9 12");
        expected.put("modePentaMin", "1 b3 4 5 b7 1|0 3 5 7 10 12");
        for (Map.Entry<String, String> e : expected.entrySet()) {
            // Root C with the same flags for every mode, so only the mode changes between rounds.
            lesson.showScale(e.getKey(), "rootC", false, 0, false, true);
            StringBuilder formula = new StringBuilder();
            for (int i = 0; i < lesson.formulaView.itemLayouts.size(); i++) {
                if (i > 0) formula.append(' ');
                if (lesson.formulaView.flatModifierViews.get(i).getVisibility() == View.VISIBLE) formula.append('b');
                if (lesson.formulaView.sharpModifierViews.get(i).getVisibility() == View.VISIBLE) formula.append('#');
                formula.append(lesson.formulaView.noteIndexViews.get(i).getText());
            }
            StringBuilder notes = new StringBuilder();
            for (int note : lesson.noteSequence) {
                if (notes.length() > 0) notes.append(' ');
                // Offsets are relative to the first note, so the octave does not matter; major
                // gives 0 2 4 5 7 9 11 12.
                notes.append(note - lesson.noteSequence.get(0));
            }
            assertEquals(e.getKey(), e.getValue(), formula + "|" + notes);
        }
    }

    @Test
    public void sharpsAsFlats() throws Exception {
        writeSettings("\"sharpsAsFlats\":true", "rootCSharp", "modeMajor");
        AppFiles.setTutorialSeen();
        xActivityLessonActionScales lesson = launch().get();
        // With sharpsAsFlats on, root C# is shown as D with a flat sign.
        assertEquals("D", lesson.rootKeyText.getText().toString());
        assertEquals("b", lesson.rootKeyModifierText.getText().toString());

        // F# major is expected to keep its sharp spelling even with the option on.
        lesson.showScale("modeMajor", "rootFSharp", false, 0, false, true);
        assertEquals("F", lesson.rootKeyText.getText().toString());
        assertEquals("#", lesson.rootKeyModifierText.getText().toString());
    }

    @Test
    public void skipsTaskMovedAnOctaveDownStartsOnMidi() throws Exception {
        writeSettings("\"useMidiKeyboard\":true", "rootG", "modeMajor");
        AppFiles.setTutorialSeen();
        xActivityLessonActionScales lesson = launch().get();
        // Only the fifth argument differs from the calls in scaleFormulasOfTheElevenModes; with it
        // true the first note lands below 8.
        lesson.showScale("modeMajor", "rootG", false, 0, true, true);
        assertTrue(lesson.noteSequence.get(0) < 8); // shifted below the strip's middle C
        // 67 is a G in MIDI numbering and must still count as the first answer.
        playNotes(lesson, 67);
        assertEquals(1, lesson.answeredNotes.size());
    }
}
