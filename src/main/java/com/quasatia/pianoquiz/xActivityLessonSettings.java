/*
 * A settings page for one lesson, chosen by the inherited lessonKey ("scales", "intervals",
 * "chords" or "pitch"). onStart runs once per instance. It inflates that lesson's controls, loads
 * a LessonSettings object and binds each checkbox and value switch to a key in it, so edits go
 * straight into that shared object. Each onResume checks for MIDI and Bluetooth LE, enables or
 * disables the MIDI controls, and registers a Bluetooth state receiver that onPause removes again.
 * For a "full" license it also adds one checkbox per custom preset into settingControls. Back
 * navigation or the OK button runs validateAndSave, which requires at least one root and one type
 * per lesson, then saves the custom presets and the lesson JSON before the page closes.
 */
package com.quasatia.pianoquiz;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Fields such as lessonKey, app and initialized, and helpers such as getLessonData and the title
 * and abbreviation getters, are not declared in this class and come from the superclass chain. The
 * static helpers take the activity as a parameter so that listener classes can call them with the
 * instance they were given.
 */
public class xActivityLessonSettings extends LessonActivity {

    public static final int STATE_DEFAULT;

    static {
        STATE_DEFAULT = 0;
    }

    /**
     * Replaces the page's settings with the lesson defaults and refreshes every control. Built-in
     * controls pick up the new object through bindSettingControls. Custom entries are not bound to
     * lessonSettings, so the loop below checks each one and selects its QuizEntity to match. After
     * a reset, every custom entry is selected regardless of its earlier state.
     */
    public static void resetAllSettings(xActivityLessonSettings activity) {

        // An empty or null key stops the reset before lessonSettings is replaced, so the page
        // keeps its current object and bindings.
        if (TextUtils.isEmpty(activity.lessonKey)) {
            throw new RuntimeException("Current lesson ID is empty");
        }

        // Reset the settings
        activity.lessonSettings = CustomSettingsRegistry.createDefaultSettings(activity.lessonKey);

        // Rebind the settings
        activity.bindSettingControls();

        // Manually update the UI
        for (Map.Entry<String, xSettingControlCheckedBox> el : activity.settingControls.entrySet()) {
            // settingControls holds only the custom preset boxes that onResume adds, so built-in
            // boxes are not visited here. Their state comes from the fresh lessonSettings through
            // the bind call above.
            xSettingControlCheckedBox cbSetting = el.getValue();

            // The box is checked first so that the preset can copy its selection from the box.
            // Checking the box changes the view only, and the preset follows two lines below.
            cbSetting.setChecked(true);
            // Refreshes the label's opacity to match the new checked state, because setChecked
            // alone does not go through it here.
            cbSetting.updateTextAlpha();
            QuizEntity item = cbSetting.preset;
            // A box with no preset attached still gets its visual reset, but nothing beyond the
            // view changes.
            if (item != null) {
                item.setSelected(cbSetting.isChecked());
            }
        }
    }

    // Opens the MIDI device discovery page
    public static void openMidiDeviceDiscovery(xActivityLessonSettings activity) {
        // An explicit intent to the discovery page; this page stays in the back stack below it.
        activity.startActivity(new Intent(activity, xActivityMIDIDeviceDiscovery.class));
        // Passing 0 as the exit animation means this page does not animate while the discovery
        // page slides in from the bottom.
        activity.overridePendingTransition(R.anim.activity_slide_bottom_in, 0);
    }

    // Opens the piano editor for the given custom entity of the current lesson
    public static void openPianoEditor(xActivityLessonSettings activity, QuizEntity item) {
        String editorMode;
        // Maps the plural lesson key to the singular editor mode, for example "scales" gives
        // "scale". "pitch" and any other key throw here, before the initialized check runs.
        switch (activity.lessonKey) {
            case "chords":
                editorMode = "chord";
                break;
            case "scales":
                editorMode = "scale";
                break;
            case "intervals":
                editorMode = "interval";
                break;
            default:
                throw new RuntimeException("Unexpected lesson key");
        }
        // The inherited initialized flag must be set. This check runs only after the key has been
        // accepted.
        if (!activity.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // The preset goes to the editor through a static field, not through the intent extras. A
        // null item is stored as it is, and the previous value is overwritten on each call.
        xActivityPianoEditor.cachedPreset = item;
        Intent intent = new Intent(activity, xActivityPianoEditor.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if an editor is already in the task, the activities above
        // it are cleared and that instance receives the intent instead of a second editor being
        // stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The editor receives only the mode string; the entity itself travels through
        // cachedPreset.
        intent.putExtra("editorMode", editorMode);
        activity.startActivity(intent);
    }

    private static ObjectStreamField[] serialPersistentFields;

    /**
     * Passed to startActivityForResult in onResume and compared in onActivityResult. Any int works
     * as long as the two sites agree and no other request from this page reuses it.
     */
    public int requestCodeEnableBluetooth = 2019;

    // Indicates if we have initialized objects, hooked up event handlers, etc
    public boolean pageInitialized = false;

    // Links to reusable menu page UI elements which we don't need to get again
    public xCustomSettingsActionPanel actionPanel = null;
    /**
     * Found in onStart. Each starts unclickable and becomes clickable only after the slide-in
     * animation ends.
     */
    public View deleteButton = null;
    public View editButton = null;
    public View closeActionPanelButton = null;

    // Animations
    public Animation slideOutAnimation = null;
    /**
     * Both animations are loaded once in onStart. Their listeners switch the panel's clickability
     * on at the end of slide-in and off at the end of slide-out.
     */
    public Animation slideInAnimation = null;

    // Lesson settings container object which gets refreshed when is loaded again (after reset)
    public LessonSettings lessonSettings = null;

    // We can have multiple control elements implemented as CheckBox elements
    public HashMap<String, xSettingControlCheckedBox> settingControls = new HashMap<>();

    // References to various UI elements which better be retrieved only once
    public View bluetoothNotSupportedAlert = null;
    /**
     * Each alert view may be null if the inflated layout lacks it, so every use below checks for
     * null first.
     */
    public View bluetoothPoweredOffAlert = null;
    public View midiNotSupportedAlert = null;

    /**
     * Assigned in onResume only on devices that report Bluetooth LE. onActivityResult reads it
     * later.
     */
    public BluetoothAdapter bluetoothAdapter = null;

    // Registered on resume and unregistered on pause, so only one mirrors the adapter at a time
    public SettingsBluetoothStateReceiver bluetoothStateReceiver = null;

    // The enable prompt is shown once per page, so a declined prompt does not come back on resume
    public boolean bluetoothEnableRequested = false;

    /**
     * setContentView must run here because onStart, which follows, looks up every view by id in
     * this layout.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Superclass
        super.onCreate(savedInstanceState);

        // Content
        setContentView(R.layout.activity_lesson_settings);
    }

    /**
     * Runs on every return to the page. MIDI and Bluetooth checks decide whether the MIDI controls
     * are enabled, asterisks are refreshed, and custom preset boxes are added or re-titled. The
     * custom part runs only for the three music lessons.
     */
    @Override
    public final void onResume() {
        // Superclass
        super.onResume();

        // Check for MIDI support
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            // Without the MIDI feature, only this alert is shown. The Bluetooth checks and
            // setMidiControlsEnabled are skipped entirely, so the MIDI controls keep whatever
            // enabled state they had.
            if (midiNotSupportedAlert != null) midiNotSupportedAlert.setVisibility(View.VISIBLE);
        } else {
            // Both Bluetooth alerts are cleared before the checks below, so an alert from an
            // earlier resume does not linger once the condition has gone.
            if (bluetoothNotSupportedAlert != null) bluetoothNotSupportedAlert.setVisibility(View.GONE);
            if (bluetoothPoweredOffAlert != null)   bluetoothPoweredOffAlert.setVisibility(View.GONE);

            // Check for Bluetooth LE support
            boolean androidSupportsBLE = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            // Without Bluetooth LE there is no adapter lookup and no receiver. bluetoothAdapter
            // keeps its earlier value, which is null on a first run.
            if (!androidSupportsBLE) {
                // Device does not support Bluetooth LE
                if (bluetoothNotSupportedAlert != null) bluetoothNotSupportedAlert.setVisibility(View.VISIBLE);
                // The MIDI checkbox and its settings link are both disabled, whatever the box's
                // checked state.
                setMidiControlsEnabled(false);
            } else {

                if (androidSupportsBLE) {
                    // The adapter is looked up again on every resume rather than being cached from
                    // an earlier one.
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    // This is the only place the adapter field is assigned.
                    bluetoothAdapter = bluetoothManager.getAdapter();

                    // Check that BT is powered on
                    if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                        // Any state other than STATE_ON, including one still turning on, counts as
                        // off. A later change is left to the state receiver registered below.
                        if (bluetoothPoweredOffAlert != null) bluetoothPoweredOffAlert.setVisibility(View.VISIBLE);
                        setMidiControlsEnabled(false);
                    } else {
                        if (bluetoothPoweredOffAlert != null) bluetoothPoweredOffAlert.setVisibility(View.GONE);
                        setMidiControlsEnabled(true);
                    }

                    // Only ACTION_STATE_CHANGED broadcasts reach the receiver.
                    IntentFilter receiverFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    // A new receiver is built on each resume. onPause unregisters and drops it, so
                    // only one is registered at a time.
                    bluetoothStateReceiver = new SettingsBluetoothStateReceiver(this);
                    // This registration must stay paired with the unregister in onPause. Moving
                    // either call would leave two receivers, or one that outlives the visible
                    // page.
                    registerReceiver(bluetoothStateReceiver, receiverFilter);
                }

                // Ensures Bluetooth is available on the device and it is enabled. If not,
                // displays a dialog requesting user permission to enable Bluetooth.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    // The system enable prompt appears at most once per page instance. Its answer
                    // arrives in onActivityResult, which runs before the next onResume.
                    if (!bluetoothEnableRequested) {
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCodeEnableBluetooth);
                    }
                    // The flag is set even when the prompt was already requested, so later resumes
                    // keep whatever onActivityResult and the receiver decided.
                    bluetoothEnableRequested = true;
                } else {
                    // Re-enables the MIDI controls when the adapter reports enabled, repeating the
                    // STATE_ON branch above.
                    setMidiControlsEnabled(true);
                }
            }
        }

        // Mark entries that have a title or abbreviation with an asterisk
        if (lessonKey.equals("scales")) {
            // The labels are refreshed on every resume, because a built-in entry's custom title or
            // abbreviation can change while another page is open. Each call first strips any
            // earlier marker, so repeated resumes never stack asterisks.
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMajor));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeDorian));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modePhrygian));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeLydian));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMixolydian));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMinor));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMinorHarm));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMinorMel));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeLocrian));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modePentaMaj));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modePentaMin));
        }
        // The same marking for each built-in interval type.
        if (lessonKey.equals("intervals")) {
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_2ndMin));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_2ndMaj));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_3rdMin));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_3rdMaj));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_4th));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_4thAug));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_5th));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_6thMin));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_6thMaj));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_7thMin));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_7thMaj));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_octave));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_9th));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_11th));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_13th));
        }
        // The same marking for each built-in chord type.
        if (lessonKey.equals("chords")) {
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMaj));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMaj_sharp5));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMaj_flat5));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMin));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMin_flat5));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadSus2));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadSus4));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMaj7));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMaj7_sharp5));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMaj7_flat5));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMaj6));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7_sharp5));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7_flat5));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7_sus2));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7_sus4));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMin7));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMin7_flat5));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMin6));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMinMaj7));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDim7));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extMaj7_9));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extMin7_9));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extDom7_9));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extDom7_sharp9));
            updateAsteriskLabel((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extDom7_flat9));
        }

        // Custom presets apply only to the three music lessons. For "pitch", none of the upgrade
        // link, add button or custom boxes are touched.
        if (lessonKey.equals("scales") ||
                lessonKey.equals("intervals") ||
                lessonKey.equals("chords")) {

            // Link to premium get upgrade page
            View contLink = findViewById(R.id.getPremiumVersion);
            // The upgrade link starts hidden on each resume, so it shows only when the license
            // check below turns it back on.
            contLink.setVisibility(View.GONE);

            // Get custom settings container object
            ArrayList<QuizEntity> musicPresets = null;
            // Filled only on the full-license path; on the other path it stays null.
            LinearLayout customSettingsContainer = null;
            View btnAddCustom = null;

            // Each lesson uses its own add button and the registry's static preset list. The boxes
            // below keep references to the entries of that list.
            switch (lessonKey) {
                case "scales" -> {
                    btnAddCustom = findViewById(R.id.buttonAddCustomScale);
                    musicPresets = CustomSettingsRegistry.scalePresets;
                }
                case "intervals" -> {
                    btnAddCustom = findViewById(R.id.buttonAddCustomInterval);
                    musicPresets = CustomSettingsRegistry.intervalPresets;
                }
                case "chords" -> {
                    btnAddCustom = findViewById(R.id.buttonAddCustomChord);
                    musicPresets = CustomSettingsRegistry.chordPresets;
                }
            }

            // Any license type other than exactly "full" gets the upgrade path, and no custom
            // boxes are added or refreshed on that path.
            if (!app.getLicenseType().equals("full")) {
                // Hide the add button and show the upgrade link instead
                btnAddCustom.setOnClickListener(null); btnAddCustom.setVisibility(View.GONE);
                // The link is made visible only on this path.
                contLink.setVisibility(View.VISIBLE);
                // The click handler is replaced on each resume; the view keeps only the latest
                // one.
                contLink.setOnClickListener(new SettingsUpgradeClickListener(this));
            } else {
                // "Add" button
                btnAddCustom.setVisibility(View.VISIBLE);
                // A new click listener is installed on each resume, replacing the previous one.
                btnAddCustom.setOnClickListener(new SettingsAddClickListener(this));

                // Register custom settings - add them to the layout

                // Get layout container
                switch (lessonKey) {
                    // The container id depends on the lesson. With no matching view this stays
                    // null, and the check below throws once there is at least one preset.
                    case "scales" -> customSettingsContainer = findViewById(R.id.customSettingsContainerScales);
                    case "intervals" -> customSettingsContainer = findViewById(R.id.customSettingsContainerIntervals);
                    case "chords" -> customSettingsContainer = findViewById(R.id.customSettingsContainerChords);
                }

                // Add entries
                if (musicPresets != null && musicPresets.size() > 0) {
                    // Check if we have a valid settings container
                    if (customSettingsContainer == null) {
                        // Thrown only when presets exist; with an empty or null preset list the
                        // missing container goes unnoticed.
                        throw new RuntimeException("Unable to get ref to the target custom settings views container");
                    }

                    // Each preset is matched to its box by getContainerId(). The first time a
                    // preset is seen, a box is inflated and added; on later resumes the same box
                    // is reused, so no duplicate views appear. The title is set again every time,
                    // so edits made in the piano editor show up.
                    for (QuizEntity preset : musicPresets) {
                        // The lookup key is the preset's container id. Two presets sharing an id
                        // would share one box, and the second would only re-title it.
                        xSettingControlCheckedBox cb = settingControls.get(preset.getContainerId());
                        if (cb == null) {
                            // Inflate layout
                            cb = (xSettingControlCheckedBox) getLayoutInflater().inflate(
                                    R.layout.setting_checkbox_control, customSettingsContainer, false);
                            // Passing false to inflate returns the new view without attaching it.
                            // It is attached later with addView, after its state is set.
                            Objects.requireNonNull(cb);

                            // Save reference to the item
                            cb.preset = preset;

                            // Visual representation of initially selected parameters
                            cb.setChecked(preset.isSelected());
                            // Called after setChecked, so the label's opacity matches the preset's
                            // initial selection.
                            cb.updateTextAlpha();

                            // Register in the global registry of controls
                            settingControls.put(preset.getContainerId(), cb);

                            // Add to entries container
                            customSettingsContainer.addView(cb);
                            // The long-click listener gets this box and its preset, so it can act
                            // on that entry. It is set only when the box is created.
                            cb.setOnLongClickListener(new SettingsLongClickListener(this, cb, preset));
                        }

                        // Sync text
                        cb.setText(preset.getFullTitle());
                    }
                }
            }
        }
    }

    /**
     * The receiver is unregistered before the superclass pause runs, so no state broadcast reaches
     * a page that is leaving the foreground.
     */
    @Override
    public final void onPause() {
        // The receiver onResume registered is dropped; the next resume registers a new one.
        if (bluetoothStateReceiver != null) {
            // Guarded by the null check because unregistering a receiver that is not registered
            // throws IllegalArgumentException.
            unregisterReceiver(bluetoothStateReceiver);
            // Clearing the field keeps a second pause without a resume in between from
            // unregistering the same receiver again.
            bluetoothStateReceiver = null;
        }
        // The superclass call comes last, after the receiver is gone.
        super.onPause();
    }

    /**
     * Marks a built-in entry whose custom title or abbreviation exists. The lesson-specific
     * getters look up the box's settingKey and return null when there is none. The box must be
     * non-null, because its settingKey is read at once.
     */
    public final void updateAsteriskLabel(xSettingControlCheckedBox element) {
        // Both stay null for "pitch", so on that lesson this method only strips existing markers.
        String customTitle = null;
        String customAbbr = null;

        // Each lesson queries its own pair of getters; at most one of these branches matches a
        // key.
        if (lessonKey.equals("scales")) {
            customTitle = getScaleTitle(element.settingKey);
            customAbbr = getScaleAbbr(element.settingKey);
        }
        if (lessonKey.equals("intervals")) {
            customTitle = getIntervalTitle(element.settingKey);
            customAbbr = getIntervalAbbr(element.settingKey);
        }
        if (lessonKey.equals("chords")) {
            customTitle = getChordTitle(element.settingKey);
            customAbbr = getChordAbbr(element.settingKey);
        }

        // Every " *" in the label is removed before deciding, so the result holds at most one
        // marker. For example, "Dorian *" becomes "Dorian", and it gets " *" back only if a title
        // or abbreviation is found.
        String rawValue = element.getText().toString().replace(" *", "");
        // Either value alone is enough. With both null, the stripped label is written back, which
        // removes a marker left by an earlier resume.
        element.setText((customTitle != null || customAbbr != null) ? rawValue + " *" : rawValue);
    }

    /**
     * Builds the page once: it inflates the lesson's controls, loads and binds the settings,
     * prepares the action panel and wires the listeners. pageInitialized is set only at the very end.
     * An exception anywhere earlier leaves the page uninitialized, and back navigation then closes
     * it without validation.
     */
    @Override
    public final void onStart() {
        // Super call
        super.onStart();

        // Avoid repeating UI changes and event handling registration if activity is started again
        if (pageInitialized) return;

        // Dynamically add layout
        ConstraintLayout layoutsContainer = findViewById(R.id.settingsControlsContainer);
        // Set by the switch below; an unknown key throws before it is used.
        LinearLayout settingsLinearContainerLayout = null;

        // Each of the four lessons inflates its own control layout. The default branch throws, so
        // any other key stops the page here, before any settings are loaded.
        switch (lessonKey) {
            // Passing false to inflate returns the layout without attaching it; the explicit
            // addView that follows is what puts it on screen.
            case "scales" ->
                    settingsLinearContainerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_settings_contols_scales, layoutsContainer, false);
            case "intervals" ->
                    settingsLinearContainerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_settings_contols_intervals, layoutsContainer, false);
            case "chords" ->
                    settingsLinearContainerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_settings_contols_chords, layoutsContainer, false);
            case "pitch" ->
                    settingsLinearContainerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_settings_contols_pitch, layoutsContainer, false);
            default -> throw new RuntimeException("Unexpected lesson key");
        }

        // Must explicitly add it to the parent to be included
        layoutsContainer.addView(settingsLinearContainerLayout);

        // Make it visible
        settingsLinearContainerLayout.setVisibility(View.VISIBLE);

        // Simple validation check
        if (TextUtils.isEmpty(lessonKey)) {
            // Checked again before the settings load, because the key is used as the settings
            // identifier from here on.
            throw new RuntimeException("Current lesson ID is empty");
        }

        // Load lesson settings
        lessonSettings = getLessonData();
        // A null here means getLessonData produced no settings at all, not even defaults. The page
        // cannot bind controls without an object, so it stops.
        if (lessonSettings == null) {
            throw new RuntimeException("Failed to load lesson settings (even default is not provided");
        }

        // Bind settings to actual checkboxes, radiogroups, etc
        bindSettingControls();

        // Get the action panel container
        actionPanel = (xCustomSettingsActionPanel) findViewById(R.id.customSettingActionPanel);
        // Disable layout transitions
        actionPanel.setLayoutTransition(null);

        // Get the buttons in the panel
        editButton = findViewById(R.id.btnEditCustomSetting);
        // The action panel buttons are kept in fields, so the animation listeners and click
        // listeners can reach them without new lookups.
        deleteButton = findViewById(R.id.btnDeleteCustomSetting);
        closeActionPanelButton = findViewById(R.id.btnCloseCustomSettingActionSelectPanel);

        // Completely disable the targets until all the animations are done - fast users
        actionPanel.setClickable(false);
        // All four targets start unclickable. The slide-in listener below is the only place they
        // become clickable.
        editButton.setClickable(false);
        deleteButton.setClickable(false);
        closeActionPanelButton.setClickable(false);

        // Pre-load the appearing animation
        slideInAnimation = AnimationUtils.loadAnimation(xActivityLessonSettings.this, R.anim.custom_setting_action_panel_slide_bottom_in);

        // Pre-load the disappearing animation
        slideOutAnimation = AnimationUtils.loadAnimation(xActivityLessonSettings.this, R.anim.custom_setting_action_panel_slide_bottom_out);

        // Make buttons clickable only after the animation is done
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            // Nothing happens at start, so taps stay blocked until the panel is fully in place.
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Runs each time slide-in finishes, for every panel opening that uses this animation.
            @Override
            public void onAnimationEnd(Animation animation) {
                // Enable the targets once the panel is shown
                actionPanel.setClickable(true);
                editButton.setClickable(true);
                deleteButton.setClickable(true);
                closeActionPanelButton.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Make buttons unclickable only after the animation is done
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            // The same shape as the slide-in listener, but it turns clickability off.
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The targets stay clickable until slide-out has finished.
            @Override
            public void onAnimationEnd(Animation animation) {
                // Disable the targets once the panel is hidden
                actionPanel.setClickable(false);
                editButton.setClickable(false);
                deleteButton.setClickable(false);
                closeActionPanelButton.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Recover various UI elements
        midiNotSupportedAlert      = findViewById(R.id.alertMIDINotSupported);
        // Looked up once here, after the lesson layout has been added, so onResume and
        // onActivityResult can reuse the references.
        bluetoothNotSupportedAlert = findViewById(R.id.alertBluetoothNotSupported);
        bluetoothPoweredOffAlert   = findViewById(R.id.alertBluetoothPoweredOff);

        // Configure visibility
        if (midiNotSupportedAlert != null)      midiNotSupportedAlert.setVisibility(View.GONE);
        // All alerts start hidden; onResume shows whichever one applies.
        if (bluetoothNotSupportedAlert != null) bluetoothNotSupportedAlert.setVisibility(View.GONE);
        if (bluetoothPoweredOffAlert != null)   bluetoothPoweredOffAlert.setVisibility(View.GONE);

        // Long click opens the entity editor
        if (lessonKey.equals("scales")) {
            // Each built-in box needs a non-empty settingKey by this point, or linkEntityEditor
            // throws. The label is captured now, once per page instance.
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMajor), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeDorian), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modePhrygian), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeLydian), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMixolydian), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMinor), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMinorHarm), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeMinorMel), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modeLocrian), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modePentaMaj), "scale");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_modePentaMin), "scale");
        }
        // The interval boxes open the default editor with type "interval".
        if (lessonKey.equals("intervals")) {
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_2ndMin), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_2ndMaj), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_3rdMin), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_3rdMaj), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_4th), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_4thAug), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_5th), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_6thMin), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_6thMaj), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_7thMin), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_7thMaj), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_octave), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_9th), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_11th), "interval");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_13th), "interval");
        }
        // The chord boxes open the default editor with type "chord".
        if (lessonKey.equals("chords")) {
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMaj), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMaj_sharp5), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMaj_flat5), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMin), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadMin_flat5), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadSus2), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_triadSus4), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMaj7), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMaj7_sharp5), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMaj7_flat5), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMaj6), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7_sharp5), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7_flat5), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7_sus2), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDom7_sus4), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMin7), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMin7_flat5), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMin6), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockMinMaj7), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_blockDim7), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extMaj7_9), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extMin7_9), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extDom7_9), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extDom7_sharp9), "chord");
            linkEntityEditor((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_extDom7_flat9), "chord");
        }


        // Make buttons interactive
        editButton.setOnClickListener(new SettingsEditClickListener(this));
        // Each listener is given this activity, so it can reach the panel state and the static
        // helpers.
        deleteButton.setOnClickListener(new SettingsDeleteClickListener(this));
        closeActionPanelButton.setOnClickListener(new SettingsCloseClickListener(this));

        // Reset links
        switch (lessonKey) {
            // Each lesson has its own reset link id and listener class. An unmatched key adds
            // nothing, but the earlier switch has already thrown for those.
            case "scales" ->
                    findViewById(R.id.linkSettingsResetScales).setOnClickListener(new SettingsResetScalesClickListener(this));
            case "intervals" ->
                    findViewById(R.id.linkSettingsResetIntervals).setOnClickListener(new SettingsResetIntervalsClickListener(this));
            case "chords" ->
                    findViewById(R.id.linkSettingsResetChords).setOnClickListener(new SettingsResetChordsClickListener(this));
            case "pitch" ->
                    findViewById(R.id.linkSettingsResetPitch).setOnClickListener(new SettingsResetPitchClickListener(this));
        }

        // Process custom MIDI settings button
        switch (lessonKey) {
            // The MIDI settings link is wired for the three music lessons only; "pitch" gets no
            // MIDI link.
            case "intervals" -> findViewById(R.id.linkBluetoothMidiSettings).setOnClickListener(
                    new SettingsMidiIntervalsClickListener(this)
            );
            case "chords" -> findViewById(R.id.linkBluetoothMidiSettings).setOnClickListener(
                    new SettingsMidiChordsClickListener(this)
            );
            case "scales" -> findViewById(R.id.linkBluetoothMidiSettings).setOnClickListener(
                    new SettingsMidiScalesClickListener(this)
            );
        }

        // Save button
        findViewById(R.id.buttonOk).setOnClickListener(new SettingsSaveClickListener(this));

        // Avoid repeating all this
        pageInitialized = true;
    }

    /**
     * Enabling makes the lesson's MIDI checkbox usable and enables the settings link only while
     * that box is checked. Disabling turns off both, whatever the box's state. For "pitch" nothing
     * changes.
     */
    public final void setMidiControlsEnabled(boolean enabled) {
        if (lessonKey.equals("scales")) {
            // For example, with the scales MIDI box unchecked, enabling leaves the link disabled
            // until the box is checked.
            if (enabled) {
                ((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_useMidiKeyboard)).setEnabled(true);
                ((TextView) findViewById(R.id.linkBluetoothMidiSettings)).setEnabled(((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_useMidiKeyboard)).isChecked());
            } else {
                ((xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_useMidiKeyboard)).setEnabled(false);
                ((TextView) findViewById(R.id.linkBluetoothMidiSettings)).setEnabled(false);
            }
        }
        // The same rule for the interval controls.
        if (lessonKey.equals("intervals")) {
            if (enabled) {
                ((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_useMidiKeyboard)).setEnabled(true);
                ((TextView) findViewById(R.id.linkBluetoothMidiSettings)).setEnabled(((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_useMidiKeyboard)).isChecked());
            } else {
                ((xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_useMidiKeyboard)).setEnabled(false);
                ((TextView) findViewById(R.id.linkBluetoothMidiSettings)).setEnabled(false);
            }
        }
        // The same rule for the chord controls.
        if (lessonKey.equals("chords")) {
            if (enabled) {
                ((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_useMidiKeyboard)).setEnabled(true);
                ((TextView) findViewById(R.id.linkBluetoothMidiSettings)).setEnabled(((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_useMidiKeyboard)).isChecked());
            } else {
                ((xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_useMidiKeyboard)).setEnabled(false);
                ((TextView) findViewById(R.id.linkBluetoothMidiSettings)).setEnabled(false);
            }
        }
    }

    /**
     * Connects each control of the current lesson to a key in the current lessonSettings object.
     * onStart runs it on the first load. resetAllSettings runs it again after swapping in a
     * default object, so the controls then write to the new object.
     */
    public final void bindSettingControls() {
        // Simple pre-validation; check if the current lesson ID is known
        if (TextUtils.isEmpty(lessonKey)) {
            throw new RuntimeException("Current lesson ID is empty");
        }

        // Setup bindings
        if (lessonKey.equals("scales")) {
            // Bind controls to settings
            xSettingControlCheckedBox ts = findViewById(R.id.checkBoxScales_useTimer);
            // Each bindSettings call ties the box to one key in lessonSettings. validateAndSave
            // later reads those same keys.
            ts.bindSettings(lessonSettings, "useTimer");

            xSettingControlCheckedBox hrsel = findViewById(R.id.checkBoxScales_handSelection);
            hrsel.bindSettings(lessonSettings, "handSelection");

            xSettingControlCheckedBox mmof = findViewById(R.id.checkBoxScales_movementModifier);
            mmof.bindSettings(lessonSettings, "moveModifier");

            xSettingControlCheckedBox sf = findViewById(R.id.checkBoxScales_showFormula);
            sf.bindSettings(lessonSettings, "showFormula");

            xSettingControlCheckedBox sn = findViewById(R.id.checkBoxScales_showNotes);
            sn.bindSettings(lessonSettings, "showNotes");

            xSettingControlCheckedBox sa = findViewById(R.id.checkBoxScales_showSharpAsFlat);
            sa.bindSettings(lessonSettings, "sharpsAsFlats");

            xSettingControlCheckedBox ukb = findViewById(R.id.checkBoxScales_useMidiKeyboard);
            ukb.bindSettings(lessonSettings, "useMidiKeyboard");

            // Twelve root boxes, one per pitch class from C to B. validateAndSave requires at
            // least one of them to be on.
            xSettingControlCheckedBox cb = findViewById(R.id.checkBoxScales_rootKeyC);
            cb.bindSettings(lessonSettings, "rootC");

            cb = findViewById(R.id.checkBoxScales_rootKeyCSharp);
            cb.bindSettings(lessonSettings, "rootCSharp");

            cb = findViewById(R.id.checkBoxScales_rootKeyD);
            cb.bindSettings(lessonSettings, "rootD");

            cb = findViewById(R.id.checkBoxScales_rootKeyDSharp);
            cb.bindSettings(lessonSettings, "rootDSharp");

            cb = findViewById(R.id.checkBoxScales_rootKeyE);
            cb.bindSettings(lessonSettings, "rootE");

            cb = findViewById(R.id.checkBoxScales_rootKeyF);
            cb.bindSettings(lessonSettings, "rootF");

            cb = findViewById(R.id.checkBoxScales_rootKeyFSharp);
            cb.bindSettings(lessonSettings, "rootFSharp");

            cb = findViewById(R.id.checkBoxScales_rootKeyG);
            cb.bindSettings(lessonSettings, "rootG");

            cb = findViewById(R.id.checkBoxScales_rootKeyGSharp);
            cb.bindSettings(lessonSettings, "rootGSharp");

            cb = findViewById(R.id.checkBoxScales_rootKeyA);
            cb.bindSettings(lessonSettings, "rootA");

            cb = findViewById(R.id.checkBoxScales_rootKeyASharp);
            cb.bindSettings(lessonSettings, "rootASharp");

            cb = findViewById(R.id.checkBoxScales_rootKeyB);
            cb.bindSettings(lessonSettings, "rootB");

            // Eleven built-in mode keys. validateAndSave checks these same keys, and a checked
            // custom scale also counts.
            cb = findViewById(R.id.checkBoxScales_modeMajor);
            cb.bindSettings(lessonSettings, "modeMajor");

            cb = findViewById(R.id.checkBoxScales_modeDorian);
            cb.bindSettings(lessonSettings, "modeDorian");

            cb = findViewById(R.id.checkBoxScales_modePhrygian);
            cb.bindSettings(lessonSettings, "modePhrygian");

            cb = findViewById(R.id.checkBoxScales_modeLydian);
            cb.bindSettings(lessonSettings, "modeLydian");

            cb = findViewById(R.id.checkBoxScales_modeMixolydian);
            cb.bindSettings(lessonSettings, "modeMixolydian");

            cb = findViewById(R.id.checkBoxScales_modeMinor);
            cb.bindSettings(lessonSettings, "modeMinor");

            cb = findViewById(R.id.checkBoxScales_modeMinorHarm);
            cb.bindSettings(lessonSettings, "modeMinorHarm");

            cb = findViewById(R.id.checkBoxScales_modeMinorMel);
            cb.bindSettings(lessonSettings, "modeMinorMel");

            cb = findViewById(R.id.checkBoxScales_modeLocrian);
            cb.bindSettings(lessonSettings, "modeLocrian");

            cb = findViewById(R.id.checkBoxScales_modePentaMaj);
            cb.bindSettings(lessonSettings, "modePentaMaj");

            cb = findViewById(R.id.checkBoxScales_modePentaMin);
            cb.bindSettings(lessonSettings, "modePentaMin");

            // Set options for the time value switch
            xSettingControlSwitchTextView tssc = findViewById(R.id.textViewScalesTimerVal);
            // The timer switch gets its option list and prev/next buttons first, and is bound to
            // timerValIndex after.
            tssc.setValueSet(CustomSettingsRegistry.getTimerOptions(app.getApplicationContext()),
                    (Button) findViewById(R.id.buttonSettingsScalesTimer_prev),
                    (Button) findViewById(R.id.buttonSettingsScalesTimer_next));
            tssc.bindSettings(lessonSettings, "timerValIndex");

            // Show/hide the timer controls depending on the use
            xSettingControlCheckedBox au = (xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_useTimer);
            // These three timer controls are registered as dependents of the useTimer box.
            au.addDependentControl(findViewById(R.id.textViewScalesTimerVal));
            au.addDependentControl(findViewById(R.id.buttonSettingsScalesTimer_prev));
            au.addDependentControl(findViewById(R.id.buttonSettingsScalesTimer_next));

            // Midi settings
            xSettingControlCheckedBox ma = (xSettingControlCheckedBox) findViewById(R.id.checkBoxScales_useMidiKeyboard);
            // The MIDI link is a dependent of the MIDI box, and setMidiControlsEnabled also sets
            // its enabled state, so both paths touch it.
            ma.addDependentControl(findViewById(R.id.linkBluetoothMidiSettings));
        }
        // The interval lesson binds the same common keys as scales, except moveModifier.
        if (lessonKey.equals("intervals")) {
            // Bind controls to settings
            xSettingControlCheckedBox tm = findViewById(R.id.checkBoxIntervals_useTimer);
            // The local variable is reused for each common box; only the binding key changes.
            tm.bindSettings(lessonSettings, "useTimer");

            tm = findViewById(R.id.checkBoxIntervals_handSelection);
            tm.bindSettings(lessonSettings, "handSelection");

            tm = findViewById(R.id.checkBoxIntervals_showFormula);
            tm.bindSettings(lessonSettings, "showFormula");

            tm = findViewById(R.id.checkBoxIntervals_showNotes);
            tm.bindSettings(lessonSettings, "showNotes");

            tm = findViewById(R.id.checkBoxIntervals_showSharpAsFlat);
            tm.bindSettings(lessonSettings, "sharpsAsFlats");

            tm = findViewById(R.id.checkBoxIntervals_useMidiKeyboard);
            tm.bindSettings(lessonSettings, "useMidiKeyboard");

            // The same twelve root keys as the other lessons.
            xSettingControlCheckedBox ckb = findViewById(R.id.checkBoxIntervals_rootKeyC);
            ckb.bindSettings(lessonSettings, "rootC");
            ckb = findViewById(R.id.checkBoxIntervals_rootKeyCSharp);
            ckb.bindSettings(lessonSettings, "rootCSharp");

            ckb = findViewById(R.id.checkBoxIntervals_rootKeyD);
            ckb.bindSettings(lessonSettings, "rootD");
            ckb = findViewById(R.id.checkBoxIntervals_rootKeyDSharp);
            ckb.bindSettings(lessonSettings, "rootDSharp");

            ckb = findViewById(R.id.checkBoxIntervals_rootKeyE);
            ckb.bindSettings(lessonSettings, "rootE");

            ckb = findViewById(R.id.checkBoxIntervals_rootKeyF);
            ckb.bindSettings(lessonSettings, "rootF");
            ckb = findViewById(R.id.checkBoxIntervals_rootKeyFSharp);
            ckb.bindSettings(lessonSettings, "rootFSharp");

            ckb = findViewById(R.id.checkBoxIntervals_rootKeyG);
            ckb.bindSettings(lessonSettings, "rootG");
            ckb = findViewById(R.id.checkBoxIntervals_rootKeyGSharp);
            ckb.bindSettings(lessonSettings, "rootGSharp");

            ckb = findViewById(R.id.checkBoxIntervals_rootKeyA);
            ckb.bindSettings(lessonSettings, "rootA");
            ckb = findViewById(R.id.checkBoxIntervals_rootKeyASharp);
            ckb.bindSettings(lessonSettings, "rootASharp");

            ckb = findViewById(R.id.checkBoxIntervals_rootKeyB);
            ckb.bindSettings(lessonSettings, "rootB");

            // Select which types of intervals to use
            ckb = findViewById(R.id.checkBoxIntervals_2ndMin);
            // Fifteen interval type keys in all, from minor second to thirteenth. validateAndSave
            // requires one of them or a checked custom interval.
            ckb.bindSettings(lessonSettings, "type2ndMin");
            ckb = findViewById(R.id.checkBoxIntervals_2ndMaj);
            ckb.bindSettings(lessonSettings, "type2ndMaj");

            ckb = findViewById(R.id.checkBoxIntervals_3rdMin);
            ckb.bindSettings(lessonSettings, "type3rdMin");
            ckb = findViewById(R.id.checkBoxIntervals_3rdMaj);
            ckb.bindSettings(lessonSettings, "type3rdMaj");

            ckb = findViewById(R.id.checkBoxIntervals_4th);
            ckb.bindSettings(lessonSettings, "type4th");
            ckb = findViewById(R.id.checkBoxIntervals_4thAug);
            ckb.bindSettings(lessonSettings, "type4thAug");

            ckb = findViewById(R.id.checkBoxIntervals_5th);
            ckb.bindSettings(lessonSettings, "type5th");

            ckb = findViewById(R.id.checkBoxIntervals_6thMin);
            ckb.bindSettings(lessonSettings, "type6thMin");
            ckb = findViewById(R.id.checkBoxIntervals_6thMaj);
            ckb.bindSettings(lessonSettings, "type6thMaj");

            ckb = findViewById(R.id.checkBoxIntervals_7thMin);
            ckb.bindSettings(lessonSettings, "type7thMin");
            ckb = findViewById(R.id.checkBoxIntervals_7thMaj);
            ckb.bindSettings(lessonSettings, "type7thMaj");

            ckb = findViewById(R.id.checkBoxIntervals_octave);
            ckb.bindSettings(lessonSettings, "typeOctave");

            ckb = findViewById(R.id.checkBoxIntervals_9th);
            ckb.bindSettings(lessonSettings, "type9th");
            ckb = findViewById(R.id.checkBoxIntervals_11th);
            ckb.bindSettings(lessonSettings, "type11th");
            ckb = findViewById(R.id.checkBoxIntervals_13th);
            ckb.bindSettings(lessonSettings, "type13th");

            // Set options for the time value switch
            xSettingControlSwitchTextView tss = findViewById(R.id.textViewIntervalsTimerVal);
            // The same timer option list as the other lessons.
            tss.setValueSet(CustomSettingsRegistry.getTimerOptions(app.getApplicationContext()),
                    (Button) findViewById(R.id.buttonSettingsIntervalsTimer_prev),
                    (Button) findViewById(R.id.buttonSettingsIntervalsTimer_next));
            tss.bindSettings(lessonSettings, "timerValIndex");

            // Show/hide the timer controls depending on the use
            xSettingControlCheckedBox ui = (xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_useTimer);
            // These timer controls are dependents of the interval useTimer box.
            ui.addDependentControl(findViewById(R.id.textViewIntervalsTimerVal));
            ui.addDependentControl(findViewById(R.id.buttonSettingsIntervalsTimer_prev));
            ui.addDependentControl(findViewById(R.id.buttonSettingsIntervalsTimer_next));

            // Midi settings
            xSettingControlCheckedBox ma = (xSettingControlCheckedBox) findViewById(R.id.checkBoxIntervals_useMidiKeyboard);
            // The MIDI link depends on the interval MIDI box.
            ma.addDependentControl(findViewById(R.id.linkBluetoothMidiSettings));
        }
        // The chord lesson also binds showChordFullTitle, the chord type boxes and five
        // playing-mode boxes.
        if (lessonKey.equals("chords")) {
            // Bind controls to settings
            xSettingControlCheckedBox mx = findViewById(R.id.checkBoxChords_useTimer);
            mx.bindSettings(lessonSettings, "useTimer");

            mx = findViewById(R.id.checkBoxChords_handSelection);
            mx.bindSettings(lessonSettings, "handSelection");

            mx = findViewById(R.id.checkBoxChords_showFormula);
            mx.bindSettings(lessonSettings, "showFormula");

            mx = findViewById(R.id.checkBoxChords_showNotes);
            mx.bindSettings(lessonSettings, "showNotes");

            mx = findViewById(R.id.checkBoxChords_showChordFullTitle);
            // This key exists only in the chord lesson.
            mx.bindSettings(lessonSettings, "showChordFullTitle");

            mx = findViewById(R.id.checkBoxChords_showSharpAsFlat);
            mx.bindSettings(lessonSettings, "sharpsAsFlats");

            mx = findViewById(R.id.checkBoxChords_useMidiKeyboard);
            mx.bindSettings(lessonSettings, "useMidiKeyboard");

            // Select which root tones to use
            xSettingControlCheckedBox cb = findViewById(R.id.checkBoxChords_rootKeyC);
            // The same twelve root keys as the other lessons.
            cb.bindSettings(lessonSettings, "rootC");
            cb = findViewById(R.id.checkBoxChords_rootKeyCSharp);
            cb.bindSettings(lessonSettings, "rootCSharp");

            cb = findViewById(R.id.checkBoxChords_rootKeyD);
            cb.bindSettings(lessonSettings, "rootD");
            cb = findViewById(R.id.checkBoxChords_rootKeyDSharp);
            cb.bindSettings(lessonSettings, "rootDSharp");

            cb = findViewById(R.id.checkBoxChords_rootKeyE);
            cb.bindSettings(lessonSettings, "rootE");

            cb = findViewById(R.id.checkBoxChords_rootKeyF);
            cb.bindSettings(lessonSettings, "rootF");
            cb = findViewById(R.id.checkBoxChords_rootKeyFSharp);
            cb.bindSettings(lessonSettings, "rootFSharp");

            cb = findViewById(R.id.checkBoxChords_rootKeyG);
            cb.bindSettings(lessonSettings, "rootG");
            cb = findViewById(R.id.checkBoxChords_rootKeyGSharp);
            cb.bindSettings(lessonSettings, "rootGSharp");

            cb = findViewById(R.id.checkBoxChords_rootKeyA);
            cb.bindSettings(lessonSettings, "rootA");
            cb = findViewById(R.id.checkBoxChords_rootKeyASharp);
            cb.bindSettings(lessonSettings, "rootASharp");

            cb = findViewById(R.id.checkBoxChords_rootKeyB);
            cb.bindSettings(lessonSettings, "rootB");

            // Select chord types
            cb = findViewById(R.id.checkBoxChords_triadMaj);      cb.bindSettings(lessonSettings, "typeTriadMaj");
            cb = findViewById(R.id.checkBoxChords_triadMaj_sharp5); cb.bindSettings(lessonSettings, "typeTriadMajSharp5");
            cb = findViewById(R.id.checkBoxChords_triadMaj_flat5); cb.bindSettings(lessonSettings, "typeTriadMajFlat5");

            cb = findViewById(R.id.checkBoxChords_triadMin);      cb.bindSettings(lessonSettings, "typeTriadMinor");
            cb = findViewById(R.id.checkBoxChords_triadMin_flat5); cb.bindSettings(lessonSettings, "typeTriadMinorFlat5");

            cb = findViewById(R.id.checkBoxChords_triadSus2);      cb.bindSettings(lessonSettings, "typeTriadSus2");
            cb = findViewById(R.id.checkBoxChords_triadSus4);      cb.bindSettings(lessonSettings, "typeTriadSus4");

            cb = findViewById(R.id.checkBoxChords_blockMaj7);     cb.bindSettings(lessonSettings, "typeBlockMaj7");
            cb = findViewById(R.id.checkBoxChords_blockMaj7_sharp5); cb.bindSettings(lessonSettings, "typeBlockMaj7Sharp5");
            cb = findViewById(R.id.checkBoxChords_blockMaj7_flat5); cb.bindSettings(lessonSettings, "typeBlockMaj7Flat5");
            cb = findViewById(R.id.checkBoxChords_blockMaj6);     cb.bindSettings(lessonSettings, "typeBlockMaj6");

            cb = findViewById(R.id.checkBoxChords_blockDom7);     cb.bindSettings(lessonSettings, "typeBlockDom7");
            cb = findViewById(R.id.checkBoxChords_blockDom7_sharp5); cb.bindSettings(lessonSettings, "typeBlockDom7Sharp5");
            cb = findViewById(R.id.checkBoxChords_blockDom7_flat5); cb.bindSettings(lessonSettings, "typeBlockDom7Flat5");
            cb = findViewById(R.id.checkBoxChords_blockDom7_sus2); cb.bindSettings(lessonSettings, "typeBlockDom7Sus2");
            cb = findViewById(R.id.checkBoxChords_blockDom7_sus4); cb.bindSettings(lessonSettings, "typeBlockDom7Sus4");

            cb = findViewById(R.id.checkBoxChords_blockMin7);     cb.bindSettings(lessonSettings, "typeBlockMin7");
            cb = findViewById(R.id.checkBoxChords_blockMin7_flat5); cb.bindSettings(lessonSettings, "typeBlockMin7Flat5");
            cb = findViewById(R.id.checkBoxChords_blockMin6);     cb.bindSettings(lessonSettings, "typeBlockMin6");

            cb = findViewById(R.id.checkBoxChords_blockMinMaj7);  cb.bindSettings(lessonSettings, "typeBlockMinMaj7");
            cb = findViewById(R.id.checkBoxChords_blockDim7);     cb.bindSettings(lessonSettings, "typeBlockDim7");

            // Extended harmony types
            cb = findViewById(R.id.checkBoxChords_extMaj7_9);  cb.bindSettings(lessonSettings, "typeExtMaj7_9");
            cb = findViewById(R.id.checkBoxChords_extMin7_9);  cb.bindSettings(lessonSettings, "typeExtMin7_9");
            cb = findViewById(R.id.checkBoxChords_extDom7_9);  cb.bindSettings(lessonSettings, "typeExtDom7_9");
            cb = findViewById(R.id.checkBoxChords_extDom7_sharp9);  cb.bindSettings(lessonSettings, "typeExtDom7_sharp9");
            cb = findViewById(R.id.checkBoxChords_extDom7_flat9);  cb.bindSettings(lessonSettings, "typeExtDom7_flat9");

            // Chord playing modes
            cb = findViewById(R.id.checkBoxChords_orig);       cb.bindSettings(lessonSettings, "orig");
            // The five playing-mode keys. validateAndSave requires at least one of them,
            // separately from the root and type checks.
            cb = findViewById(R.id.checkBoxChords_rootless);   cb.bindSettings(lessonSettings, "rootless");
            cb = findViewById(R.id.checkBoxChords_inversion1); cb.bindSettings(lessonSettings, "inversion_1");
            cb = findViewById(R.id.checkBoxChords_inversion2); cb.bindSettings(lessonSettings, "inversion_2");
            cb = findViewById(R.id.checkBoxChords_inversion3); cb.bindSettings(lessonSettings, "inversion_3");

            // Set options for the time value switch
            xSettingControlSwitchTextView ts = findViewById(R.id.textViewChordsTimerVal);
            // The same timer option list as the other lessons.
            ts.setValueSet(CustomSettingsRegistry.getTimerOptions(app.getApplicationContext()),
                    (Button) findViewById(R.id.buttonSettingsChordsTimer_prev),
                    (Button) findViewById(R.id.buttonSettingsChordsTimer_next));
            ts.bindSettings(lessonSettings, "timerValIndex");

            // Show/hide the timer controls depending on the use
            xSettingControlCheckedBox ut = (xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_useTimer);
            // These timer controls are dependents of the chord useTimer box.
            ut.addDependentControl(findViewById(R.id.textViewChordsTimerVal));
            ut.addDependentControl(findViewById(R.id.buttonSettingsChordsTimer_prev));
            ut.addDependentControl(findViewById(R.id.buttonSettingsChordsTimer_next));

            // Midi settings
            xSettingControlCheckedBox ma = (xSettingControlCheckedBox) findViewById(R.id.checkBoxChords_useMidiKeyboard);
            // The MIDI link depends on the chord MIDI box.
            ma.addDependentControl(findViewById(R.id.linkBluetoothMidiSettings));
        }
        // The pitch lesson has no root, type, timer or MIDI controls, and validateAndSave applies
        // no rule to it.
        if (lessonKey.equals("pitch")) {
            // Bind controls to settings
            xSettingControlCheckedBox cb = findViewById(R.id.checkBoxPitch_extendedIntervals);
            // The interval-range box for the pitch lesson.
            cb.bindSettings(lessonSettings, "exIntervals");

            // Pitch range to use
            cb = findViewById(R.id.checkBoxPitch_rangeBass);
            // The two range boxes are bound separately.
            cb.bindSettings(lessonSettings, "rangeBass");

            cb = findViewById(R.id.checkBoxPitch_rangeHigh);
            cb.bindSettings(lessonSettings, "rangeHigh");

            // Sound type selection
            xSettingControlSwitchTextView ts = findViewById(R.id.textViewPitchPianoSoundVal);
            Context context = app.getApplicationContext();
            // A two-entry list whose order is fixed by these add calls: acoustic first, electric
            // second.
            ArrayList<String> sounds = new ArrayList<>(); sounds.add(context.getString(R.string.page_lesson_settings_common_sound_type_acoustic_piano));
                                                          sounds.add(context.getString(R.string.page_lesson_settings_common_sound_type_electro_piano));
            // The sound switch gets its list and buttons first, and is bound to sampleSoundType
            // after.
            ts.setValueSet(sounds,
                    (Button) findViewById(R.id.buttonSettingsPitchPianoSound_prev),
                    (Button) findViewById(R.id.buttonSettingsPitchPianoSound_next));
            // The key that holds the sound selection.
            ts.bindSettings(lessonSettings, "sampleSoundType");

            // Scheme selection (melodic/random)
            xSettingControlSwitchTextView ps = findViewById(R.id.textViewPitchSchemeVal);
            Context context2 = app.getApplicationContext();
            // The scheme list also has two entries: melodic first, random second.
            ArrayList<String> modes = new ArrayList<>(); modes.add(context2.getString(R.string.page_lesson_settings_pitch_melodic));
                                                         modes.add(context2.getString(R.string.page_lesson_settings_pitch_random));
            ps.setValueSet(modes,
                    (Button) findViewById(R.id.buttonSettingsPitchScheme_prev),
                    (Button) findViewById(R.id.buttonSettingsPitchScheme_next));
            // The scheme switch is bound last, after its value set.
            ps.bindSettings(lessonSettings, "schemeIndex");
        }
    }

    /**
     * Installs a long-click listener that opens the default entity editor for a built-in entry. It
     * fails fast on a null box, an empty settingKey or an empty type. The id, type and label are
     * all captured when this runs, not when the user long-clicks.
     */
    public final void linkEntityEditor(xSettingControlCheckedBox element, String entityType) {
        // Check the references
        if (element == null) {
            throw new RuntimeException("UI element ref is null");
        }

        // Retrieve bound setting ID
        String settingKey = element.settingKey;
        // The settingKey becomes the editor's entity id, so an unbound box is rejected here rather
        // than opening an editor with no id.
        if (TextUtils.isEmpty(settingKey)) { throw new RuntimeException("Invalid linked setting key"); }

        // Entity type
        if (TextUtils.isEmpty(entityType)) { throw new RuntimeException("Invalid entity type"); }

        // Label
        String attachedLabel = element.getText().toString();

        // The outer instance is captured for the explicit intent inside the anonymous listener.
        final xActivityLessonSettings activity = this;

        // Open entity editor class
        element.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // An explicit intent whose three extras carry the captured values.
                Intent intent = new Intent(activity, xActivityDefaultEntityEditor.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing editor in the task is reused and the
                // activities above it are cleared.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The label was read when onStart first ran, which comes before the first onResume
                // adds any asterisk. Later title changes are not reflected in this extra.
                intent.putExtra("___entityid___", settingKey);
                intent.putExtra("___entitytype___", entityType);
                intent.putExtra("___entitytitle___", attachedLabel);

                // Create new activity
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_bottom_in, 0);
                // Returning true marks the long click as consumed, so it does not also count as a
                // normal click that would toggle the box.
                return true;
            }
        });
    }

    /**
     * Handles the result of any request, not only the Bluetooth prompt. It first assumes Bluetooth
     * is off and disables MIDI. It re-enables only when the code matches, the result is RESULT_OK,
     * and the adapter already reports STATE_ON. onResume runs right after and checks the adapter
     * again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass gets the result first, before any alert or control changes.
        super.onActivityResult(requestCode, resultCode, data);

        // Reset the alerts
        if (bluetoothNotSupportedAlert != null) bluetoothNotSupportedAlert.setVisibility(View.GONE);
        // The powered-off alert is shown before the outcome is checked, so a declined prompt
        // leaves it visible. For example, declining leaves the alert on and the controls disabled.
        if (bluetoothPoweredOffAlert != null)   bluetoothPoweredOffAlert.setVisibility(View.VISIBLE);
        // Disable all controls
        setMidiControlsEnabled(false);

        // User agreed to enable Bluetooth
        if (requestCode == requestCodeEnableBluetooth && resultCode == Activity.RESULT_OK) {
            // Accepting the prompt is not enough; an adapter still turning on keeps the alert and
            // disabled controls until a later resume or state broadcast.
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                // Hide the powered off alert
                if (bluetoothPoweredOffAlert != null)   bluetoothPoweredOffAlert.setVisibility(View.GONE);
                // Enables them then
                setMidiControlsEnabled(true);
            }
        }
    }

    /**
     * Back navigation goes through validation. The page closes only if validateAndSave finishes
     * it; invalid settings or a failed save keep it open behind an alert.
     */
    @Override
    public final void onBackPressed() {
        // A page whose onStart threw before the end was never fully built, so it closes without
        // validation or saving.
        if (!pageInitialized) {
            finish();
            return;
        }

        // Enforce validation
        validateAndSave();
    }

    // Saves back settings and closes the page, based on the settings values
    public final void validateAndSave() {
        // Simple validation as this will anchor all the flow
        if (!pageInitialized) {
            // Guards against being called before onStart has completed.
            throw new RuntimeException("Class or instance is not initialized");
        }

        if (lessonSettings == null) {
            throw new RuntimeException("Lesson settings container object is null");
        }

        // Validate the configuration
        if (!pageInitialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        if (lessonSettings == null) {
            throw new RuntimeException("Lesson settings container object is null");
        }

        // Stays null when the settings pass, and "pitch" always passes. Each music lesson needs at
        // least one root and at least one type, and chords also need a playing mode.
        String errorMsg = null;
        if (lessonKey.equals("scales")) {
            // True if any of the twelve root keys is set in lessonSettings.
            boolean atLeastOneNoteSelected = (lessonSettings.getBoolean("rootC") ||
                    lessonSettings.getBoolean("rootCSharp") ||
                    lessonSettings.getBoolean("rootD") ||
                    lessonSettings.getBoolean("rootDSharp") ||
                    lessonSettings.getBoolean("rootE") ||
                    lessonSettings.getBoolean("rootF") ||
                    lessonSettings.getBoolean("rootFSharp") ||
                    lessonSettings.getBoolean("rootG") ||
                    lessonSettings.getBoolean("rootGSharp") ||
                    lessonSettings.getBoolean("rootA") ||
                    lessonSettings.getBoolean("rootASharp") ||
                    lessonSettings.getBoolean("rootB"));
            // The built-in modes are read from lessonSettings; the custom entries are read from
            // their boxes below.
            boolean atLeastOneModeSelected = (lessonSettings.getBoolean("modeMajor") ||
                    lessonSettings.getBoolean("modeDorian") ||
                    lessonSettings.getBoolean("modePhrygian") ||
                    lessonSettings.getBoolean("modeLydian") ||
                    lessonSettings.getBoolean("modeMixolydian") ||
                    lessonSettings.getBoolean("modeMinor") ||
                    lessonSettings.getBoolean("modeMinorHarm") ||
                    lessonSettings.getBoolean("modeMinorMel") ||
                    lessonSettings.getBoolean("modeLocrian") ||
                    lessonSettings.getBoolean("modePentaMaj") ||
                    lessonSettings.getBoolean("modePentaMin"));

            // Check if we have custom params
            for (Map.Entry<String, xSettingControlCheckedBox> el : settingControls.entrySet()) {
                // Any checked custom box counts as a selected mode, whatever its preset. For
                // example, with every built-in mode off, root C on and one custom scale checked,
                // validation passes.
                xSettingControlCheckedBox cb = el.getValue();
                // The box's checked state is read, not the preset's selected flag.
                if (cb.isChecked()) {
                    atLeastOneModeSelected = true;
                }
            }

            // Either group being empty is enough to fail, with one message for both cases.
            if (!atLeastOneNoteSelected || !atLeastOneModeSelected) {
                errorMsg = getString(R.string.page_lesson_settings_validataion_alert_msg_scales);
            }
        }
        if (lessonKey.equals("intervals")) {
            boolean atLeastOneNoteSelected = (lessonSettings.getBoolean("rootC") ||
                    lessonSettings.getBoolean("rootCSharp") ||
                    lessonSettings.getBoolean("rootD") ||
                    lessonSettings.getBoolean("rootDSharp") ||
                    lessonSettings.getBoolean("rootE") ||
                    lessonSettings.getBoolean("rootF") ||
                    lessonSettings.getBoolean("rootFSharp") ||
                    lessonSettings.getBoolean("rootG") ||
                    lessonSettings.getBoolean("rootGSharp") ||
                    lessonSettings.getBoolean("rootA") ||
                    lessonSettings.getBoolean("rootASharp") ||
                    lessonSettings.getBoolean("rootB"));
            // True if any of the fifteen built-in interval keys is set.
            boolean atLeastIntervalSelected = (lessonSettings.getBoolean("type2ndMin") ||
                    lessonSettings.getBoolean("type2ndMaj") ||
                    lessonSettings.getBoolean("type3rdMin") ||
                    lessonSettings.getBoolean("type3rdMaj") ||
                    lessonSettings.getBoolean("type4th") ||
                    lessonSettings.getBoolean("type4thAug") ||
                    lessonSettings.getBoolean("type5th") ||
                    lessonSettings.getBoolean("type6thMin") ||
                    lessonSettings.getBoolean("type6thMaj") ||
                    lessonSettings.getBoolean("type7thMin") ||
                    lessonSettings.getBoolean("type7thMaj") ||
                    lessonSettings.getBoolean("typeOctave") ||
                    lessonSettings.getBoolean("type9th") ||
                    lessonSettings.getBoolean("type11th") ||
                    lessonSettings.getBoolean("type13th"));

            // Check if we have custom params
            for (Map.Entry<String, xSettingControlCheckedBox> el : settingControls.entrySet()) {
                // A checked custom interval box also satisfies the type requirement.
                xSettingControlCheckedBox cb = el.getValue();
                if (cb.isChecked()) {
                    atLeastIntervalSelected = true;
                }
            }

            // One message covers a missing root and a missing interval type.
            if (!atLeastOneNoteSelected || !atLeastIntervalSelected) {
                errorMsg = getString(R.string.page_lesson_settings_validataion_alert_msg_intervals);
            }
        }
        if (lessonKey.equals("chords")) {
            // Chords need a root, a type and a playing mode.
            boolean atLeastOneNoteSelected = (lessonSettings.getBoolean("rootC") ||
                    lessonSettings.getBoolean("rootCSharp") ||
                    lessonSettings.getBoolean("rootD") ||
                    lessonSettings.getBoolean("rootDSharp") ||
                    lessonSettings.getBoolean("rootE") ||
                    lessonSettings.getBoolean("rootF") ||
                    lessonSettings.getBoolean("rootFSharp") ||
                    lessonSettings.getBoolean("rootG") ||
                    lessonSettings.getBoolean("rootGSharp") ||
                    lessonSettings.getBoolean("rootA") ||
                    lessonSettings.getBoolean("rootASharp") ||
                    lessonSettings.getBoolean("rootB"));
            // Starts false; either the built-in check or a checked custom box sets it.
            boolean atLeastChordSelected = false;
            // True if any built-in chord type key is set, from the triads through the extended
            // chords.
            if (lessonSettings.getBoolean("typeTriadMaj") ||
                    lessonSettings.getBoolean("typeTriadMaj") ||
                    lessonSettings.getBoolean("typeTriadMajSharp5") ||
                    lessonSettings.getBoolean("typeTriadMajFlat5") ||
                    lessonSettings.getBoolean("typeTriadMinor") ||
                    lessonSettings.getBoolean("typeTriadMinorFlat5") ||
                    lessonSettings.getBoolean("typeTriadSus2") ||
                    lessonSettings.getBoolean("typeTriadSus4") ||

                    lessonSettings.getBoolean("typeBlockMaj7") ||
                    lessonSettings.getBoolean("typeBlockMaj7Sharp5") ||
                    lessonSettings.getBoolean("typeBlockMaj7Flat5") ||
                    lessonSettings.getBoolean("typeBlockMaj6") ||

                    lessonSettings.getBoolean("typeBlockDom7") ||
                    lessonSettings.getBoolean("typeBlockDom7Sharp5") ||
                    lessonSettings.getBoolean("typeBlockDom7Flat5") ||
                    lessonSettings.getBoolean("typeBlockDom7Sus2") ||
                    lessonSettings.getBoolean("typeBlockDom7Sus4") ||
                    lessonSettings.getBoolean("typeBlockMin7") ||
                    lessonSettings.getBoolean("typeBlockMin7Flat5") ||
                    lessonSettings.getBoolean("typeBlockMin6") ||

                    lessonSettings.getBoolean("typeBlockMinMaj7") ||
                    lessonSettings.getBoolean("typeBlockDim7") ||

                    lessonSettings.getBoolean("typeExtMaj7_9") ||
                    lessonSettings.getBoolean("typeExtMin7_9") ||
                    lessonSettings.getBoolean("typeExtDom7_9") ||
                    lessonSettings.getBoolean("typeExtDom7_flat9") ||
                    lessonSettings.getBoolean("typeExtDom7_sharp9")) {
                // One built-in type is enough, and the custom loop below can set it too.
                atLeastChordSelected = true;
            }

            // Check if we have custom params
            for (Map.Entry<String, xSettingControlCheckedBox> el : settingControls.entrySet()) {
                // A checked custom chord box also counts as a selected type.
                xSettingControlCheckedBox cb = el.getValue();
                if (cb.isChecked()) {
                    atLeastChordSelected = true;
                }
            }

            // True if any of the five playing modes is set.
            boolean atLeastPlayWithSelected = (lessonSettings.getBoolean("orig") ||
                    lessonSettings.getBoolean("rootless") ||
                    lessonSettings.getBoolean("inversion_1") ||
                    lessonSettings.getBoolean("inversion_2") ||
                    lessonSettings.getBoolean("inversion_3"));

            // All three groups must pass. For example, with root C on, typeTriadMaj on and all
            // playing modes off, the chords message is shown.
            if (!atLeastOneNoteSelected || !atLeastChordSelected || !atLeastPlayWithSelected) {
                errorMsg = getString(R.string.page_lesson_settings_validataion_alert_msg_chords);
            }
        }

        // A null or empty message means valid, and only then is anything written.
        if (!TextUtils.isEmpty(errorMsg)) {
            // Show alert dialog
            showAlertDialog(errorMsg);
        } else {
            // Save permanently
            if (!CustomSettingsRegistry.saveCustomSettings(app.getApplicationContext())) {
                // Something went wrong; show error message
                showAlertDialog(getString(R.string.page_lesson_settings_validataion_alert_error));
                // A failed custom-preset save stops here, before the lesson file is opened, so the
                // lesson file keeps its previous contents.
                return;
            }

            // Write the lesson settings to a private file
            Context context = app.getApplicationContext();
            // A local alias to the same object; the controls have been writing into it directly.
            LessonSettings settings = lessonSettings;
            // The registry must report itself initialized before the lesson file is written.
            if (!CustomSettingsRegistry.initialized) {
                throw new RuntimeException("Class or instance is not initialized");
            }
            // The version is stored as the string "16" under "__version__" and is written out with
            // the other keys.
            settings.put("__version__", Long.toString(16L));
            if (!settings.initialized) {
                throw new RuntimeException("Class or instance is not initialized");
            }
            // The file name is built from the settings' containerId. For example, containerId "chords"
            // gives "settings_chords.dat". MODE_PRIVATE replaces any existing file with that name,
            // so each save overwrites the previous one completely.
            String fileName = "settings_" + settings.containerId + ".dat";
            // A failure while opening or writing the lesson file shows the same error as a failed
            // custom-settings save and keeps the page open; the file is closed either way.
            try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // An exception thrown inside this block, including this one, is caught below and
                // shown as the save-error alert instead of ending the app.
                if (!settings.initialized) {
                    throw new RuntimeException("Class or instance is not initialized");
                }
                settings.put("__version__", Long.toString(16L));
                // The settings map becomes a JSON object, and its text is written as UTF-8 bytes
                // in a single write call.
                stream.write(new JSONObject(settings).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable e) {
                // Something went wrong; show error message
                showAlertDialog(getString(R.string.page_lesson_settings_validataion_alert_error));
                // On failure, the method returns without calling finish.
                return;
            }

            // Close the page
            finish();
        }
    }

    /**
     * Shows a modal alert with a fixed title and one OK button. show() returns at once, so the
     * caller continues and, after a validation failure, returns with the page still open.
     */
    public final void showAlertDialog(String alertMessage) {
        // A platform Material alert theme is passed explicitly to the AppCompat builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        // The title is the same for validation and save errors; only the message differs.
        builder.setTitle(getString(R.string.page_lesson_settings_validataion_alert_title))
                .setMessage(alertMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The empty handler still gives the dialog an OK button, and pressing it
                    // dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
        // Builds and shows the dialog in one call.
        builder.show();
    }

    // Instances are not cloneable
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Any clone attempt throws a checked CloneNotSupportedException.
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    // Instances are not serializable
    private Object writeReplace() {
        // Java serialization calls writeReplace before writeObject, so writing an instance fails
        // here with a RuntimeException.
        throw new RuntimeException("Object cannot be serialized");
    }

    // Instances are not serializable
    private void writeObject(ObjectOutputStream os) throws IOException {
        // Reached only if writeReplace did not run; it fails with an IOException.
        throw new IOException("Object cannot be serialized");
    }

    // Instances are not deserializable
    private void readObject(ObjectInputStream is) throws IOException {
        // Deserialization calls readObject while reading the fields, so the stream fails before
        // readResolve would run.
        throw new IOException("Object cannot be deserialized");
    }

    // Instances are not deserializable
    private Object readResolve() {
        // Throws as well, so an instance is never returned from a stream.
        throw new RuntimeException("Object cannot be deserialized");
    }


}
