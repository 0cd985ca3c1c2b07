/*
 * Tests the piano editor, which creates and edits custom scale and chord presets, and the
 * LessonTonePlayer behind its keys. The open helper hands the editor a preset through the static
 * cachedPreset field before launching it. It can then wait for the SoundPool and report every
 * sample as loaded, so the loader thread ends and Save becomes enabled. Saving and reading back go
 * through CustomSettingsRegistry's static preset lists, so each test starts with them cleared. The
 * tests check the chords file after save, edit and cancel, an export read back by import through
 * MediaStore and the document picker, and the errors for unusable import files.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PianoEditorTest {

    /**
     * A saved chord in the text form QuizEntity.parse reads: key=value fields ended by '@', with
     * the selected keys given as 0;4;7.
     */
    private static final String MAJOR = "__version__=2@container_id=a_1@entity_type=__type_chord__@entity_full_title=Major"
            + "@entity_short_title=maj@selected_keys=0;4;7@formula_for_target_notes=2.0;1.5@is_selected=yes@";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearRegistry() {
        // The lists are static and are written to the files on save, so entries from an earlier
        // test would end up in this test's files.
        CustomSettingsRegistry.scalePresets.clear();
        CustomSettingsRegistry.intervalPresets.clear();
        CustomSettingsRegistry.chordPresets.clear();
    }

    /** Opens the editor as lesson settings does; the test plays the SoundPool's load completions. */
    private xActivityPianoEditor open(String mode, QuizEntity preset, boolean loadSamples) throws Exception {
        // The preset to edit goes in through this static field, not the intent. Null means a new
        // preset.
        xActivityPianoEditor.cachedPreset = preset;
        Intent intent = new Intent(context, xActivityPianoEditor.class).putExtra("editorMode", mode);
        xActivityPianoEditor editor = Robolectric.buildActivity(xActivityPianoEditor.class, intent).setup().get();
        // Without samples, the editor is returned while it is still loading.
        if (!loadSamples) return editor;
        LessonTonePlayer player = editor.player;
        // Waits at most 500 × 10 ms = 5 s, stopping once the SoundPool exists or loadStatus leaves
        // 0.
        for (int i = 0; i < 500 && player.soundPool == null && player.loadStatus == 0; i++) Thread.sleep(10);
        assertNotNull("every sample opens with openFd", player.soundPool);
        // Status 0 reports success for each sample. The ids are copied first, so the loop is not
        // tied to the live map.
        for (int id : new ArrayList<>(player.sampleIds.values())) player.onLoadComplete(player.soundPool, id, 0);
        // The loader must end before the main looper runs its posted work. After that, Save is
        // expected to be enabled.
        editor.loaderThread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.saveButton.isEnabled());
        return editor;
    }

    private static void tap(xActivityPianoEditor editor, int... keys) {
        // Indices are positions in keyboard.getKeys(). A second tap on a key clears it, as the
        // edit test shows with key 12.
        for (int k : keys) editor.keyboard.getKeys().get(k).keyView.performClick();
    }

    private static ArrayList<Integer> highlighted(xActivityPianoEditor editor) {
        ArrayList<Integer> keys = new ArrayList<>();
        // Note indices in the order getHighlightedKeys returns the keys.
        for (PianoKey key : editor.keyboard.getHighlightedKeys()) keys.add(key.getNoteIndex());
        return keys;
    }

    private String readFile(String name) throws Exception {
        try (FileInputStream in = context.openFileInput(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Hands the document picker's answer (a file with this text) to the editor. */
    private static void importText(xActivityPianoEditor editor, String text) {
        Uri picked = Uri.parse("content://documents/picked.txt");
        // Whenever the editor opens this URI, it reads the given text.
        shadowOf(editor.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        editor.importButton.performClick();
        // The import button must launch ACTION_OPEN_DOCUMENT. Its result then carries the URI back
        // with RESULT_OK.
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static String dialogMessage() {
        // The message of the most recent dialog: the success or error text of save, export and
        // import.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tappedChordIsSavedToTheChordsFileAndReadBack() throws Exception {
        xActivityPianoEditor editor = open("chord", null, true);
        editor.nameInput.setText("Minor seventh");
        editor.abbrInput.setText("m7");
        // Four keys, which Save accepts for a chord.
        tap(editor, 2, 5, 9, 12);
        editor.saveButton.performClick();

        assertTrue(editor.isFinishing());
        // Read back as CustomSettingsRegistry's loader reads the file
        String[] records = readFile("custom_settings_chords.dat").split("@@");
        assertEquals(1, records.length);
        QuizEntity chord = QuizEntity.parse(records[0]);
        assertEquals("Minor seventh", chord.getFullTitle());
        assertEquals("m7", chord.getShortTitle());
        assertEquals(Arrays.asList(2, 5, 9, 12), chord.getSelectedKeys());
        // Same "a_" prefix as the container id of the MAJOR record.
        assertTrue(chord.getContainerId().startsWith("a_"));

        // Edit on the listed row: the change is saved in place, not added
        QuizEntity listed = CustomSettingsRegistry.chordPresets.get(0);
        // Editing the listed object: it is changed in place, it stays the list's only entry, and
        // the file still holds one record.
        editor = open("chord", listed, true);
        tap(editor, 12);
        editor.saveButton.performClick();
        assertEquals(Arrays.asList(2, 5, 9), listed.getSelectedKeys());
        assertEquals(Arrays.asList(listed), CustomSettingsRegistry.chordPresets);
        assertEquals(1, readFile("custom_settings_chords.dat").split("@@").length);
    }

    @Test
    public void cancelAfterChangingKeysLeavesTheSavedPreset() throws Exception {
        QuizEntity major = QuizEntity.parse(MAJOR);
        CustomSettingsRegistry.chordPresets.add(major);
        // Writes the file first, so there is a saved state to compare with after the cancel.
        CustomSettingsRegistry.saveCustomSettings(context);
        String saved = readFile("custom_settings_chords.dat");

        xActivityPianoEditor editor = open("chord", major, true);
        assertEquals(Arrays.asList(0, 4, 7), highlighted(editor));
        editor.clearButton.performClick();
        // Eleven keys after clearing: Save refuses them with the chords validation message.
        tap(editor, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        editor.nameInput.setText("Changed");
        editor.saveButton.performClick(); // eleven keys: refused
        assertEquals(context.getString(R.string.page_piano_editor_validation_error_chords), dialogMessage());
        editor.cancelButton.performClick();

        assertTrue(editor.isFinishing());
        // After the refused save and the cancel, the file and the entity's title and keys are
        // unchanged.
        assertEquals(saved, readFile("custom_settings_chords.dat"));
        assertEquals("Major", major.getFullTitle());
        assertEquals(Arrays.asList(0, 4, 7), major.getSelectedKeys());
    }

    @Test
    public void bothSampleSetsHaveEveryKeyAndOpenAsFileDescriptors() {
        // Both sound types must create a SoundPool with 61 samples.
        for (int type : new int[] {0, 1}) {
            LessonTonePlayer player = new LessonTonePlayer(context);
            player.setSoundType(type);
            assertNotNull(player.soundPool);
            assertEquals(61, player.sampleIds.size());
            player.release();
        }
    }

    @Test
    public void leavingAfterTheLoaderWasInterruptedDoesNotThrow() throws Exception {
        xActivityPianoEditor editor = open("scale", null, false);
        // The loader is interrupted before any sample reports loaded. Cancel must still finish the
        // editor.
        editor.loaderThread.interrupt();
        editor.loaderThread.join(10000);
        editor.cancelButton.performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void exportedPresetImportsWithTheSameTitlesAndKeys() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        xActivityPianoEditor editor = open("scale", null, true);
        editor.nameInput.setText("Blues");
        editor.abbrInput.setText("blu");
        tap(editor, 0, 3, 5, 6, 7, 10);
        ContentResolver resolver = context.getContentResolver();
        // Insert ids start at 0, so the export's MediaStore insert gives .../1. That is the URI
        // whose output stream is captured in file.
        shadowOf(resolver).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Files.getContentUri("external") + "/1"), file);
        editor.exportButton.performClick();
        assertEquals(context.getString(R.string.page_piano_editor_export_success_info), dialogMessage());

        // MediaStore refuses the next file (no Uri): the export reports the unexpected error
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        editor.exportButton.performClick();
        assertEquals(context.getString(R.string.page_piano_editor_validation_error_unexpected), dialogMessage());

        editor.clearButton.performClick();
        editor.nameInput.setText("");
        editor.abbrInput.setText("");
        // The editor is emptied first, so the titles and keys can only come from the exported
        // text.
        importText(editor, file.toString("US-ASCII"));

        assertEquals("Blues", editor.nameInput.getText().toString());
        assertEquals("blu", editor.abbrInput.getText().toString());
        assertEquals(Arrays.asList(0, 3, 5, 6, 7, 10), highlighted(editor));
    }

    @Test
    public void fileOfAnotherTypeOrBrokenTextShowsTheImportError() throws Exception {
        xActivityPianoEditor editor = open("scale", null, true);
        tap(editor, 0, 4);
        // A chord record encoded in Base64, handed to the scale editor: a type mismatch.
        importText(editor, Base64.encodeToString(MAJOR.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals(context.getString(R.string.page_piano_editor_import_error_type_mismatch), dialogMessage());

        importText(editor, "this is not a preset");
        assertEquals(context.getString(R.string.page_piano_editor_import_error_unexpected), dialogMessage());
        // Neither failed import changed the keys tapped before them.
        assertEquals(Arrays.asList(0, 4), highlighted(editor));
    }
}
