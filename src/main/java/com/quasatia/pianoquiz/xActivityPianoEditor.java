/*
 * Activity for building a scale, interval or chord preset by highlighting piano keys and entering
 * a full and a short title. onCreate checks the "editorMode" extra, attaches listener objects to
 * every key and button, and loads a working copy of the static cachedPreset. It then shows a
 * spinner and starts a loader thread, with Replay and Save disabled. playNote queues sample
 * playback, fillPreset writes the editor state into a QuizEntity, and getValidationError checks
 * the titles. onActivityResult applies an imported file, and exitEditor stops the loader, player
 * and executor before finishing.
 */
package com.quasatia.pianoquiz;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@SuppressWarnings("WeakerAccess")
public class xActivityPianoEditor extends AppBaseActivity {
    private static ObjectStreamField[] serialPersistentFields;

    /**
     * Set true only as the last step of onCreate. Until then resetScheduler, playNote and
     * getValidationError throw RuntimeException, and onPause skips its cleanup.
     */
    public boolean editorInitialized = false;

    /**
     * onActivityResult handles only results whose request code equals this value (2020), so the
     * import picker must be started with the same code.
     */
    public int importRequestCode = 2020;
    public Thread loaderThread = null;
    public LessonTonePlayer player = null;
    /**
     * A single worker thread runs queued notes one at a time in submission order; exitEditor shuts
     * it down.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Replaced, not reused, by resetScheduler, because an executor that has been shut down rejects
     * new tasks.
     */
    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public int keysPerOctave = 12;
    public RandomSource random = new RandomSource();

    public PianoKeyboard keyboard = null;
    public String editorMode = null;
    public TextView clearButton = null;
    public TextView importButton = null;
    public TextView exportButton = null;
    public TextView guideButton = null;
    public EditText nameInput = null;
    public EditText abbrInput = null;
    public Button cancelButton = null;
    public Button replayButton = null;
    public Button saveButton = null;

    /**
     * Static, so it is shared by every editor instance; null means the editor starts from a new
     * empty QuizEntity.
     */
    public static QuizEntity cachedPreset;
    public QuizEntity currentPreset = null;

    /**
     * shutdownNow drops pending scheduled tasks and interrupts a running one, then a fresh
     * executor is created so later scheduling still works. Called on pause and before applying an
     * import.
     */
    public final void resetScheduler() {
        if(!editorInitialized) throw new RuntimeException("Class or instance is not initialized");
        scheduler.shutdownNow();
        scheduler = null;
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * One-button alert with the import-error title; the OK listener does nothing, so the button
     * only dismisses the dialog.
     */
    public final void showImportError(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(xActivityPianoEditor.this, android.R.style.Theme_Material_Dialog_Alert);
        String title = this.getString(R.string.page_piano_editor_import_error_title);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * Same alert shape as showImportError but with the validation title, for messages such as the
     * one getValidationError returns.
     */
    public final void showValidationError(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(xActivityPianoEditor.this, android.R.style.Theme_Material_Dialog_Alert);
        String title = this.getString(R.string.page_lesson_settings_validataion_alert_title);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piano_editor);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        Intent incomingIntent = this.getIntent();
        // A missing intent, a missing or empty mode, or any mode other than the three accepted
        // ones aborts creation. Later switches on editorMode can therefore treat their default
        // branch as unreachable.
        if (incomingIntent == null) throw new RuntimeException("Invalid intent");
        String incomingMode = incomingIntent.getStringExtra("editorMode");
        if (TextUtils.isEmpty(incomingMode)) throw new RuntimeException("Invalid editor mode key");
        if (!incomingMode.equals("scale") && !incomingMode.equals("interval") && !incomingMode.equals("chord"))
            throw new RuntimeException("Unexpected editor mode key");

        editorMode = incomingMode;

        player = new LessonTonePlayer(xActivityPianoEditor.this);
        // setSoundType runs on a separate thread so onCreate is not held up; playNote later
        // refuses to play until player.initialized is true.
        Thread warmUpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                player.setSoundType(0);
            }
        });
        warmUpThread.start();

        keyboard = new PianoKeyboard(xActivityPianoEditor.this, R.id.pianoKeysContainer);
        clearButton = (TextView) findViewById(R.id.btnClear);
        importButton = (TextView) findViewById(R.id.btnImport);
        exportButton = (TextView) findViewById(R.id.btnExport);
        guideButton = (TextView) findViewById(R.id.btnGuide);
        nameInput = (EditText) findViewById(R.id.textViewName);
        abbrInput = (EditText) findViewById(R.id.textViewAbbr);
        // Length filters cap the name at 25 characters and the abbreviation at 12. They also apply
        // to setText, so a longer imported title is cut to fit.
        nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(25) });
        abbrInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
        cancelButton = (Button) findViewById(R.id.buttonCanel);
        replayButton = (Button) findViewById(R.id.buttonReplay);
        saveButton = (Button) findViewById(R.id.buttonSave);

        // Each key gets its own listener instance bound to that key; a key that reports itself
        // uninitialized aborts creation before its listener is attached.
        for (PianoKey key : keyboard.getKeys()) {
            PianoKeyClickListener keyClickListener = new PianoKeyClickListener(xActivityPianoEditor.this, key);
            if (!key.initialized) throw new RuntimeException("Class or instance is not initialized");
            key.keyView.setOnClickListener(keyClickListener);
        }
        clearButton.setOnClickListener(new PianoEditorClearListener(xActivityPianoEditor.this));
        exportButton.setOnClickListener(new ExportClickListener(xActivityPianoEditor.this));
        importButton.setOnClickListener(new ImportClickListener(xActivityPianoEditor.this));
        guideButton.setOnClickListener(new PianoEditorGuideListener(xActivityPianoEditor.this));

        cancelButton.setOnClickListener(new PianoEditorCancelListener(xActivityPianoEditor.this));
        replayButton.setOnClickListener(new PianoEditorPlayListener(xActivityPianoEditor.this));
        saveButton.setOnClickListener(new PianoEditorSaveListener(xActivityPianoEditor.this));

        int titleId;
        switch (editorMode) {
            case "interval": {
                titleId = R.string.page_piano_editor_title_interval_editor;
                break;
            }
            case "scale": {
                titleId = R.string.page_piano_editor_title_scale_editor;
                break;
            }
            case "chord": {
                titleId = R.string.page_piano_editor_title_chord_editor;
                break;
            }
            default:
                throw new RuntimeException("Unexpected editor mode");
        }
        String pageTitle = this.getString(titleId);
        TextView title = (TextView) findViewById(R.id.textViewEditorTitle);
        title.setText(pageTitle);

        // A cached preset is edited as a copy, so Clear, Import or a failed Save leave the listed
        // preset as it was until Save succeeds.
        if(cachedPreset == null) {
            currentPreset = new QuizEntity();
        } else {
            // Round-tripping through serialize and parse produces an independent object, so edits
            // here do not touch the shared cachedPreset.
            currentPreset = QuizEntity.parse(cachedPreset.serialize());
        }
        nameInput.setText(currentPreset.getFullTitle());
        abbrInput.setText(currentPreset.getShortTitle());

        // The stored values are treated as positions in keyboard.getKeys(), not as note numbers.
        ArrayList<Integer> aIndices = currentPreset.getSelectedKeys();
        for(int i : aIndices){
            PianoKey key = keyboard.getKeys().get(i);
            key.setHighlighted(true);
        }

        // Replay and Save start dimmed to 25% opacity and disabled, and only the spinner is
        // visible while the loader thread runs.
        replayButton.setAlpha(0.25f);
        saveButton.setAlpha(0.25f);
        replayButton.setEnabled(false);
        saveButton.setEnabled(false);

        View spinnerContainer = findViewById(R.id.spinnerContainer);
        View topPanelContainer = findViewById(R.id.topPanelContainer);
        View keyboardContainer = findViewById(R.id.pianoKeysContainer);
        spinnerContainer.setVisibility(View.VISIBLE);
        topPanelContainer.setVisibility(View.GONE);
        keyboardContainer.setVisibility(View.GONE);

        // Set before the loader thread starts, so the guarded methods are already usable when it
        // runs.
        editorInitialized = true;
        loaderThread = new Thread(new PianoEditorLoadWaitTask(this));
        loaderThread.start();
    }

    @Override
    public final void onPause() {
        // Before initialization there is no scheduler work to cancel, and resetScheduler would
        // throw.
        if(editorInitialized) {
            if (player != null) player.stopAll();
            this.resetScheduler();
        }
        super.onPause();
    }

    /**
     * All four serialization hooks throw, so an instance can be neither written nor read back
     * through Java serialization.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }
    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }
    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new IOException("Object cannot be serialized");
    }
    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    public final void exitEditor(){
        // The loader is interrupted only once; a thread already flagged is left alone.
        if(loaderThread != null && !loaderThread.isInterrupted()){
            loaderThread.interrupt();
        }
        // The interrupted loader sets player to null.
        LessonTonePlayer tonePlayer = player;
        if (tonePlayer != null) tonePlayer.release();
        // shutdownNow discards queued notes and interrupts one that is playing, so no sound starts
        // after the editor closes.
        executor.shutdownNow();
        finish();
    }
    /**
     * Playback is handed to the single-thread executor, so the caller, typically a key click,
     * returns at once and notes play in tap order.
     */
    public final void playNote(Integer noteIndex){
        if(!editorInitialized) throw new RuntimeException("Class or instance is not initialized");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The player is read when the task runs, not when it is queued; if it is not yet
                // initialized the exception is thrown on the executor thread, not the caller's.
                LessonTonePlayer samplePlayer = player;
                if (!samplePlayer.initialized) throw new RuntimeException("Class or instance is not initialized");
                samplePlayer.playSample(noteIndex);
            }
        });
    }

    public final void fillPreset(QuizEntity preset){
        String entityType = null;
        // The type tags must match the strings onActivityResult compares against, or an exported
        // preset would be refused as a type mismatch on import.
        if(editorMode.equals("scale")) entityType = "__type_scale__";
        if(editorMode.equals("interval")) entityType = "__type_interval__";
        if(editorMode.equals("chord")) entityType = "__type_chord__";
        ArrayList<PianoKey> keys = keyboard.getHighlightedKeys();
        ArrayList<Integer> index = new ArrayList<>();
        // Note indices are stored in the order getHighlightedKeys returns the keys.
        for(int i = 0; i < keys.size(); i++){
            PianoKey k = keys.get(i);
            index.add(k.getNoteIndex());
        }
        ArrayList<Float> notes_step = new ArrayList<>();
        // Each step is half the difference between neighbouring note indices. Keys at 0, 4 and 7
        // give steps (4−0)/2 = 2.0 and (7−4)/2 = 1.5, and a descending pair gives a negative step.
        // One or no highlighted key yields an empty array.
        for(int i = 1; i < keys.size(); i++){
            PianoKey prev = keys.get(i - 1);
            PianoKey next = keys.get(i);
            Float frm = prev.getNoteIndex() * 1f;
            Float to = next.getNoteIndex() * 1f;
            Float diff = (to - frm) / 2f;
            notes_step.add(diff);
        }
        Float[] formulaSteps = new Float[notes_step.size()];
        for(int i = 0; i < notes_step.size(); i++){
            formulaSteps[i] = notes_step.get(i);
        }
        preset.setEntityType(entityType);
        // Titles are trimmed before storing, so surrounding spaces never reach the preset.
        preset.setFullTitle(("" + nameInput.getText()).trim());
        preset.setShortTitle(("" + abbrInput.getText()).trim());
        preset.setSelectedKeys(index);
        preset.setFormulaNotes(formulaSteps);
    }
    /**
     * Returns null when the titles are valid, otherwise the message for the first failing field;
     * the full title is checked before the short one.
     */
    public final String getValidationError(){
        if(!editorInitialized) throw new RuntimeException("Class or instance is not initialized");
        ArrayList<String> seps = QuizEntity.getSeparators();
        String sepList = "";
        // The separators are joined with a trailing space each and appended to both messages;
        // separators "|" and ";" would give "| ; ".
        for (String str : seps) { sepList = sepList + str + " "; }

        String errorFullTitle = this.getString(R.string.page_piano_editor_validation_error_full_title) + " " + sepList;
        String errorShortTitle = this.getString(R.string.page_piano_editor_validation_error_short_title) + " " + sepList;
        String temp;

        temp = ("" + nameInput.getText());
        // The full title must be non-blank after trimming and free of every separator.
        if(TextUtils.isEmpty(temp.trim())) return errorFullTitle;
        for (String sep : seps) { if (temp.contains(sep)) return errorFullTitle; }

        temp = ("" + abbrInput.getText());
        // The short title may be empty, but it still must not contain a separator.
        for (String sep : seps) { if (temp.contains(sep)) return errorShortTitle; }

        return null;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, or a cancelled pick, is left to the superclass only.
        if(requestCode == importRequestCode && resultCode == Activity.RESULT_OK){
            this.resetScheduler();
            // The do/while(false) block lets a null result break straight to the end without a
            // nested if.
            do {
                if(data == null){
                    break;
                }

                Uri selectedfile = data.getData(); //The uri with the location of the file
                // The file is closed by this try, also when reading or decoding fails.
                try (InputStream inputStream = getContentResolver().openInputStream(selectedfile);
                     BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine strips line terminators, so a multi-line file is joined into one
                    // string with no newlines before decoding.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String encoded = sb.toString();
                    String decoded = PresetDecoder.decode(encoded);
                    QuizEntity entity = QuizEntity.parse(decoded);
                    // A parse that yields null leaves the editor unchanged and reports a generic
                    // import error.
                    if(entity == null) {
                        String errorMessage = this.getString(R.string.page_piano_editor_import_error_unexpected);
                        this.showImportError(errorMessage);
                        return;
                    }

                    String entityType = "";
                    switch (editorMode) {
                        case "interval": entityType = "__type_interval__"; break;
                        case "scale": entityType = "__type_scale__"; break;
                        case "chord": entityType = "__type_chord__"; break;
                        default: throw new RuntimeException("Unexpected editor mode");
                    }
                    // A preset of another kind, such as a chord file opened in the scale editor,
                    // is refused and nothing is changed.
                    if(!entity.getEntityType().equals(entityType)) {
                        String errorMessage = this.getString(R.string.page_piano_editor_import_error_type_mismatch);
                        this.showImportError(errorMessage);
                        return;
                    }
                    ArrayList<Integer> selectedKeyIndices = entity.getSelectedKeys();
                    PianoKey key;
                    // look up every key first so an out-of-range index fails before anything is changed
                    for(int keyIndex : selectedKeyIndices){
                        key = keyboard.getKeys().get(keyIndex);
                    }

                    // Reached only after every index was found, so titles and highlights are
                    // replaced together.
                    nameInput.setText(entity.getFullTitle());
                    abbrInput.setText(entity.getShortTitle());
                    keyboard.clearHighlights();
                    for(int keyIndex : selectedKeyIndices){
                        key = keyboard.getKeys().get(keyIndex);
                        key.setHighlighted(true);
                    }
                    // The entity type is not copied, since the check above already required it to
                    // equal this editor's mode.
                    currentPreset.setFullTitle(entity.getFullTitle());
                    currentPreset.setShortTitle(entity.getShortTitle());
                    currentPreset.setSelectedKeys(entity.getSelectedKeys());
                    currentPreset.setFormulaNotes(entity.getFormulaNotes());
                } catch (Throwable e) {
                    String errorMessage = this.getString(R.string.page_piano_editor_import_error_unexpected);
                    this.showImportError(errorMessage);
                }
                // A handled import always returns here, so the loop never repeats.
                return;
            } while(false);
        }
    }

    @Override
    public final void onBackPressed() {
        this.exitEditor();
    }
}
