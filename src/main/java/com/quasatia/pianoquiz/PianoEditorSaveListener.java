/*
 * Handles the editor's save button. It validates the editor, copies its values into a preset,
 * stores the preset in the registry list for its type and persists the custom settings. On success
 * it releases the player, stops the executor and closes the editor; any failure shows a message
 * and leaves the editor open.
 */
package com.quasatia.pianoquiz;

import android.text.TextUtils;
import android.view.View;

import java.util.UUID;

public class PianoEditorSaveListener implements View.OnClickListener {

    public PianoEditorSaveListener(xActivityPianoEditor parentActivity) {
        super();
        activity = parentActivity;
    }

    @Override
    public void onClick(View view) {
        if (!activity.editorInitialized)
            throw new RuntimeException("Class or instance is not initialized");
        // A non-empty message from the editor-level check stops the save before the preset is
        // touched.
        String error = activity.getValidationError();
        if (!TextUtils.isEmpty(error)) {
            activity.showValidationError(error);
        } else {
            // An empty container id marks a new preset, which gets an id made of a_ plus a random
            // UUID and starts out selected.
            if (TextUtils.isEmpty(activity.currentPreset.getContainerId())) {
                activity.currentPreset.setContainerId("a_" + UUID.randomUUID().toString());
                activity.currentPreset.setSelected(true);
            }
            activity.fillPreset(activity.currentPreset);
            // validate returns null when the filled preset is acceptable; otherwise its message is
            // shown and nothing is stored.
            error = activity.currentPreset.validate();
            if (error != null) {
                activity.showValidationError(error);
            } else {
                // An edited preset is written back into the registry's own object, which the
                // settings screen holds; a new one is added as it is.
                QuizEntity savedPreset = xActivityPianoEditor.cachedPreset != null ? xActivityPianoEditor.cachedPreset : activity.currentPreset;
                // The cached preset gets the same editor values that were just validated on
                // currentPreset.
                activity.fillPreset(savedPreset);
                if (!CustomSettingsRegistry.initialized)
                    throw new RuntimeException("Class or instance is not initialized");
                if (savedPreset != null) {
                    if (savedPreset.getEntityType().equals("__type_scale__")) {
                        // indexOf depends on QuizEntity equality: a match is replaced in place,
                        // and otherwise the preset is appended. A type other than the three
                        // checked goes into no list, but the settings are still saved.
                        int index = CustomSettingsRegistry.scalePresets.indexOf(savedPreset);
                        if (index < 0) {
                            CustomSettingsRegistry.scalePresets.add(savedPreset);
                        } else {
                            CustomSettingsRegistry.scalePresets.set(index, savedPreset);
                        }
                    }
                    if (savedPreset.getEntityType().equals("__type_interval__")) {
                        int index = CustomSettingsRegistry.intervalPresets.indexOf(savedPreset);
                        if (index < 0) {
                            CustomSettingsRegistry.intervalPresets.add(savedPreset);
                        } else {
                            CustomSettingsRegistry.intervalPresets.set(index, savedPreset);
                        }
                    }
                    if (savedPreset.getEntityType().equals("__type_chord__")) {
                        int index = CustomSettingsRegistry.chordPresets.indexOf(savedPreset);
                        if (index < 0) {
                            CustomSettingsRegistry.chordPresets.add(savedPreset);
                        } else {
                            CustomSettingsRegistry.chordPresets.set(index, savedPreset);
                        }
                    }
                }
                // shutdownNow discards queued note tasks and interrupts running ones before the
                // screen finishes.
                if (CustomSettingsRegistry.saveCustomSettings(activity.app.getApplicationContext())) {
                    activity.player.release();
                    activity.executor.shutdownNow();
                    activity.finish();
                } else {
                    // When saving fails, a generic message is shown and the editor stays open,
                    // with the registry lists already changed.
                    error = activity.getString(R.string.page_piano_editor_validation_error_unexpected);
                    activity.showValidationError(error);
                }
            }
        }
    }

    public final xActivityPianoEditor activity;

}
