/*
 * Exercises the lesson settings page end to end: each test opens it through a lesson home's
 * Settings button, changes controls by clicking them, and checks what is saved and what lessons
 * later read back. Saving goes through the OK button, and lessonData builds a lesson activity only
 * through create to read the stored settings, so a pass shows the page and the lessons agree on
 * the stored form. Further tests cover refusing empty selections, reset to defaults, renaming a
 * chord through the entity editor, deleting a custom preset and the JSON form of settings.
 * CustomSettingsRegistry's preset lists are shared static state and are cleared before every test.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LessonSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Without this, a preset added by one test would still be listed in the next, and the delete
     * test's count of exactly one row would not hold.
     */
    @Before
    public void clearPresets() {
        // The registry's lists are static and outlive each test's application
        CustomSettingsRegistry.scalePresets.clear();
        CustomSettingsRegistry.intervalPresets.clear();
        CustomSettingsRegistry.chordPresets.clear();
    }

    /** Opens the lesson home of the key, clicks its Settings button and starts the settings page it asks for. */
    private ActivityController<xActivityLessonSettings> openSettings(String lessonKey) {
        Intent homeIntent = new Intent(context, xActivityLessonHome.class).putExtra("lessonKey", lessonKey);
        xActivityLessonHome home = Robolectric.buildActivity(xActivityLessonHome.class, homeIntent).setup().get();
        home.findViewById(R.id.buttonSettings).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(xActivityLessonSettings.class.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity so a test can later drive pause and
        // resume on the same page.
        return Robolectric.buildActivity(xActivityLessonSettings.class, intent).setup();
    }

    /**
     * Clicks the ids in the order given and only then idles the main looper, so work the clicks
     * posted has run before the caller asserts.
     */
    private static void click(xActivityLessonSettings page, int... ids) {
        for (int id : ids) page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getLessonData is read right after create(), with no start or resume, so the result is what
     * the activity loaded while being created.
     */
    private <T extends LessonActivity> LessonSettings lessonData(Class<T> lesson, String lessonKey) {
        Intent intent = new Intent(context, lesson).putExtra("lessonKey", lessonKey);
        return Robolectric.buildActivity(lesson, intent).create().get().getLessonData();
    }

    @Test
    public void changedOptionsSavedWithOkAreWhatTheLessonReads() {
        xActivityLessonSettings page = openSettings("scales").get();
        View timerNext = page.findViewById(R.id.buttonSettingsScalesTimer_next);
        // The timer's next button starts disabled; the three clicks below toggle showNotes and
        // useTimer and then step the timer once.
        assertFalse(timerNext.isEnabled());
        click(page, R.id.checkBoxScales_showNotes, R.id.checkBoxScales_useTimer, R.id.buttonSettingsScalesTimer_next);
        assertTrue(timerNext.isEnabled());
        // One step of next shows the 20-second label, which is saved below as timerValIndex 1.
        assertEquals(context.getString(R.string.page_lesson_settings_common_timer_20sec),
                ((TextView) page.findViewById(R.id.textViewScalesTimerVal)).getText().toString());

        click(page, R.id.buttonOk);
        // OK with a valid selection closes the page.
        assertTrue(page.isFinishing());

        LessonSettings saved = lessonData(xActivityLessonActionScales.class, "scales");
        assertFalse(saved.getBoolean("showNotes"));
        assertTrue(saved.getBoolean("useTimer"));
        assertEquals(1, saved.getInt("timerValIndex"));
        // showFormula was never clicked, so it keeps the value the page opened with, which the
        // test expects to be true.
        assertTrue(saved.getBoolean("showFormula"));
    }

    @Test
    public void validationRefusesEachLessonsEmptySelection() {
        // Each row holds a lesson key, the alert message resource that lesson's validation must
        // show, and the ids whose clicks empty that lesson's selection: all eleven scale modes,
        // all twelve root keys, or all five chord forms.
        Object[][] cases = {
                {"scales", R.string.page_lesson_settings_validataion_alert_msg_scales, new int[] {
                        R.id.checkBoxScales_modeMajor, R.id.checkBoxScales_modeDorian, R.id.checkBoxScales_modePhrygian,
                        R.id.checkBoxScales_modeLydian, R.id.checkBoxScales_modeMixolydian, R.id.checkBoxScales_modeMinor,
                        R.id.checkBoxScales_modeMinorHarm, R.id.checkBoxScales_modeMinorMel, R.id.checkBoxScales_modeLocrian,
                        R.id.checkBoxScales_modePentaMaj, R.id.checkBoxScales_modePentaMin}},
                {"intervals", R.string.page_lesson_settings_validataion_alert_msg_intervals, new int[] {
                        R.id.checkBoxIntervals_rootKeyC, R.id.checkBoxIntervals_rootKeyCSharp, R.id.checkBoxIntervals_rootKeyD,
                        R.id.checkBoxIntervals_rootKeyDSharp, R.id.checkBoxIntervals_rootKeyE, R.id.checkBoxIntervals_rootKeyF,
                        R.id.checkBoxIntervals_rootKeyFSharp, R.id.checkBoxIntervals_rootKeyG, R.id.checkBoxIntervals_rootKeyGSharp,
                        R.id.checkBoxIntervals_rootKeyA, R.id.checkBoxIntervals_rootKeyASharp, R.id.checkBoxIntervals_rootKeyB}},
                {"chords", R.string.page_lesson_settings_validataion_alert_msg_chords, new int[] {
                        R.id.checkBoxChords_orig, R.id.checkBoxChords_rootless, R.id.checkBoxChords_inversion1,
                        R.id.checkBoxChords_inversion2, R.id.checkBoxChords_inversion3}},
        };
        for (Object[] c : cases) {
            xActivityLessonSettings page = openSettings((String) c[0]).get();
            click(page, (int[]) c[2]);
            click(page, R.id.buttonOk);
            // A refused OK shows an alert with the lesson's own message instead of closing the
            // page.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(context.getString((int) c[1]), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            // Back validates the same way
            page.onBackPressed();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(page.isFinishing());
            // Neither the refused OK nor the refused back wrote settings_<key>.dat, so the empty
            // selection never reaches storage.
            assertFalse(new File(context.getFilesDir(), "settings_" + c[0] + ".dat").exists());
        }
    }

    @Test
    public void locrianAloneShowsItsWholeFormulaOnAPhoneWideScreen() throws Exception {
        xActivityLessonSettings page = openSettings("scales").get();
        // Every mode but Locrian is clicked, leaving Locrian alone selected, and OK saves it for
        // the lesson built below.
        click(page, R.id.checkBoxScales_modeMajor, R.id.checkBoxScales_modeDorian, R.id.checkBoxScales_modePhrygian,
                R.id.checkBoxScales_modeLydian, R.id.checkBoxScales_modeMixolydian, R.id.checkBoxScales_modeMinor,
                R.id.checkBoxScales_modeMinorHarm, R.id.checkBoxScales_modeMinorMel, R.id.checkBoxScales_modePentaMaj,
                R.id.checkBoxScales_modePentaMin, R.id.buttonOk);
        AppFiles.setTutorialSeen();
        Intent intent = new Intent(context, xActivityLessonActionScales.class).putExtra("lessonKey", "scales");
        // setup() and the idle that follows let layout and posted work finish, so the locations
        // and widths read below are laid-out values.
        xActivityLessonActionScales lesson = Robolectric.buildActivity(xActivityLessonActionScales.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View container = lesson.findViewById(R.id.formulaContainer);
        int[] box = new int[2];
        // box receives the container's x and y in window coordinates; only x is used.
        container.getLocationInWindow(box);
        // With Locrian alone the formula view builds 8 item layouts.
        assertEquals(8, lesson.formulaView.itemLayouts.size());
        // The signs and the degree of each item, at the sizes the layout gives them
        for (View item : lesson.formulaView.itemLayouts) {
            for (int i = 0; i < ((ViewGroup) item).getChildCount(); i++) {
                View part = ((ViewGroup) item).getChildAt(i);
                int[] at = new int[2];
                part.getLocationInWindow(at);
                // A hidden part passes outright; a visible one must start at or right of the
                // container's left edge and end at or left of its right edge. For a container at x
                // 0 that is 1080 wide, a part at x 1000 that is 100 wide ends at 1100 and fails.
                assertTrue(part.getVisibility() != View.VISIBLE || at[0] >= box[0] && at[0] + part.getWidth() <= box[0] + container.getWidth());
            }
        }
    }

    @Test
    public void resetBringsTheDefaultsBack() {
        xActivityLessonSettings page = openSettings("chords").get();
        xSettingControlCheckedBox triad = page.findViewById(R.id.checkBoxChords_triadMaj);
        click(page, R.id.checkBoxChords_triadMaj, R.id.checkBoxChords_rootless);
        // The click changes typeTriadMaj in the page's lessonSettings at once, before any save.
        assertFalse(page.lessonSettings.getBoolean("typeTriadMaj"));

        click(page, R.id.linkSettingsResetChords);
        // Reset re-checks the same view object and makes the whole settings object equal the
        // registry's chord defaults.
        assertTrue(triad.isChecked());
        assertEquals(CustomSettingsRegistry.createDefaultSettings("chords"), page.lessonSettings);
        click(page, R.id.buttonOk);
        // Reading back through lessonData shows the defaults, not the earlier edits, were written.
        assertEquals(CustomSettingsRegistry.createDefaultSettings("chords"), lessonData(xActivityLessonSettings.class, "chords"));

        // Without the full licence the add button hides and the premium link opens the purchase screen;
        // the chords MIDI link opens the device discovery
        assertEquals(View.GONE, page.findViewById(R.id.buttonAddCustomChord).getVisibility());
        click(page, R.id.getPremiumVersion);
        assertEquals(xActivityPurchase.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        click(page, R.id.linkBluetoothMidiSettings);
        // getNextStartedActivity hands out intents in order, so each click is followed by its own
        // read.
        assertEquals(xActivityMIDIDeviceDiscovery.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void renamedChordIsShownInTheLessonUntilRestored() throws Exception {
        ActivityController<xActivityLessonSettings> controller = openSettings("chords");
        xActivityLessonSettings page = controller.get();
        xSettingControlCheckedBox triad = page.findViewById(R.id.checkBoxChords_triadMaj);
        // The label as first shown; the rename must append " *" to it and the restore must bring
        // it back exactly.
        String label = triad.getText().toString();

        // Rename through the editor the long press opens
        triad.performLongClick();
        Intent editorIntent = shadowOf(page).getNextStartedActivity();
        // The editor is told which entity to edit by these two extras: the settings key
        // typeTriadMaj and the type chord.
        assertEquals("typeTriadMaj", editorIntent.getStringExtra("___entityid___"));
        assertEquals("chord", editorIntent.getStringExtra("___entitytype___"));
        xActivityDefaultEntityEditor editor = Robolectric.buildActivity(xActivityDefaultEntityEditor.class, editorIntent).setup().get();
        editor.nameEdit.setText("Big major");
        editor.abbrEdit.setText("BM");
        editor.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());

        // The label is checked only after the page goes through pause and resume, as it does on
        // coming back from the editor.
        controller.pause().resume();
        assertEquals(label + " *", triad.getText().toString());
        xActivityLessonActionChords lesson = showTriad();
        // The lesson shows the saved name as the chord title and the abbreviation as its type
        // text.
        assertEquals("Big major", lesson.chordTitleText.getText().toString());
        assertEquals("BM", lesson.chordTypeText.getText().toString());

        // Restore default, then save
        triad.performLongClick();
        editor = Robolectric.buildActivity(xActivityDefaultEntityEditor.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // The reopened editor is filled with the current custom name.
        assertEquals("Big major", editor.nameEdit.getText().toString());
        editor.findViewById(R.id.linkRestoreDefault).performClick();
        editor.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause().resume();
        assertEquals(label, triad.getText().toString());
        // After the restore, getChordTitle gives null for the key and the lesson falls back to the
        // string resources.
        assertNull(page.getChordTitle("typeTriadMaj"));
        lesson = showTriad();
        assertEquals(context.getString(R.string.page_lesson_chords_chord_type_label_triad_maj), lesson.chordTitleText.getText().toString());
        assertEquals(context.getString(R.string.page_lesson_chords_chord_type_short_triad_maj), lesson.chordTypeText.getText().toString());
    }

    /**
     * A new lesson is built on every call, so the lesson checked after the rename and the one
     * checked after the restore are separate activities.
     */
    private xActivityLessonActionChords showTriad() throws Exception {
        AppFiles.setTutorialSeen();
        Intent intent = new Intent(context, xActivityLessonActionChords.class).putExtra("lessonKey", "chords");
        xActivityLessonActionChords lesson = Robolectric.buildActivity(xActivityLessonActionChords.class, intent).setup().get();
        lesson.showChord("typeTriadMaj", "rootC", "orig", false, 0);
        return lesson;
    }

    @Test
    public void deletingACustomRowRemovesItFromTheSavedPresets() throws Exception {
        ((xApplication) context).setLicenseType("full");
        // The preset is given in QuizEntity's text form, key=value fields each ended by @, with
        // list values separated by semicolons.
        QuizEntity preset = QuizEntity.parse("__version__=2@container_id=custom1@entity_type=__type_chord__@entity_full_title=My chord"
                + "@entity_short_title=MC@selected_keys=40;44;47@formula_for_target_notes=1.0;3.0;5.0@is_selected=yes@");
        CustomSettingsRegistry.chordPresets.add(preset);
        // saveCustomSettings must report success before the page is opened.
        assertTrue(CustomSettingsRegistry.saveCustomSettings(context));

        xActivityLessonSettings page = openSettings("chords").get();
        ViewGroup rows = page.findViewById(R.id.customSettingsContainerChords);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performLongClick();
        // A long press on the row shows the action panel that holds the delete button.
        assertEquals(View.VISIBLE, page.actionPanel.getVisibility());
        click(page, R.id.btnDeleteCustomSetting);

        assertEquals(0, rows.getChildCount());
        assertTrue(CustomSettingsRegistry.chordPresets.isEmpty());
        // File.length returns 0 for a missing file as well as an empty one, so this passes whether
        // the preset file is emptied or removed.
        assertEquals(0, new File(context.getFilesDir(), "custom_settings_chords.dat").length());
    }

    @Test
    public void settingsJsonRoundTripVersionAndUnknownKeys() throws Exception {
        // Written as the settings page writes it, read back as the lessons read it
        LessonSettings settings = CustomSettingsRegistry.createDefaultSettings("pitch");
        // A changed int, a changed boolean and version "16", the version this test shows is
        // accepted.
        settings.put("schemeIndex", 1);
        settings.put("rangeBass", false);
        settings.put("__version__", "16");
        // new JSONObject(settings) serialises the settings, and fromJson parses the text against a
        // fresh default set for pitch.
        LessonSettings loaded = LessonSettings.fromJson("pitch", new JSONObject(settings).toString(),
                CustomSettingsRegistry.createDefaultSettings("pitch"));
        assertEquals(1, loaded.getInt("schemeIndex"));
        assertFalse(loaded.getBoolean("rangeBass"));
        // rangeHigh was not changed and keeps its default of true.
        assertTrue(loaded.getBoolean("rangeHigh"));

        // A file of an unknown version gives the lesson its defaults
        AppFiles.write("settings_pitch.dat", "{\"__version__\":\"15\",\"schemeIndex\":1}");
        // The file with version "15" is ignored as a whole: loadSettings returns the defaults even
        // though schemeIndex 1 is also in it.
        assertEquals(CustomSettingsRegistry.createDefaultSettings("pitch"),
                CustomSettingsRegistry.loadSettings(context, "pitch", CustomSettingsRegistry.createDefaultSettings("pitch")));

        // Keys without a default are dropped, missing ones take the default
        loaded = LessonSettings.fromJson("pitch", "{\"__version__\":\"16\",\"bogus\":true,\"schemeIndex\":1}",
                CustomSettingsRegistry.createDefaultSettings("pitch"));
        LessonSettings expected = CustomSettingsRegistry.createDefaultSettings("pitch");
        expected.put("schemeIndex", 1);
        // bogus has no default and is dropped, schemeIndex 1 is kept, and the other keys take
        // their defaults, so the result equals the defaults with schemeIndex changed.
        assertEquals(expected, loaded);
    }
}
