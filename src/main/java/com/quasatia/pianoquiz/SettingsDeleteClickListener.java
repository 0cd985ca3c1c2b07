/*
 * Delete action of a custom-settings panel. It slides the action panel out, removes the panel's
 * entity from the matching preset list in CustomSettingsRegistry, saves the registry, drops the
 * entity's entry from the activity's control map, and detaches the panel's container view from its
 * parent. The registry must already be initialized, or the click throws after the slide-out has
 * begun.
 */
package com.quasatia.pianoquiz;

import android.view.View;
import android.view.ViewGroup;

public class SettingsDeleteClickListener implements View.OnClickListener {
    public final xActivityLessonSettings activity;

    public SettingsDeleteClickListener(
            xActivityLessonSettings activity
    ) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.actionPanel.startAnimation(activity.slideOutAnimation);
        QuizEntity entity = activity.actionPanel.entity;
        if (! CustomSettingsRegistry.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        int position;
        if (entity != null) {
            // The entity type string selects the list. If indexOf (which compares with the
            // entity's equals) finds no match, the list stays unchanged, and a null entity skips
            // straight to saving.
            if (entity.getEntityType().equals("__type_scale__")) {
                if ((position = CustomSettingsRegistry.scalePresets.indexOf(entity)) >= 0) {
                    CustomSettingsRegistry.scalePresets.remove(position);
                }
            }

            if (entity.getEntityType().equals("__type_interval__")) {
                if ((position = CustomSettingsRegistry.intervalPresets.indexOf(entity)) >= 0) {
                    CustomSettingsRegistry.intervalPresets.remove(position);
                }
            }

            if (entity.getEntityType().equals("__type_chord__")) {
                if ((position = CustomSettingsRegistry.chordPresets.indexOf(entity)) >= 0) {
                    CustomSettingsRegistry.chordPresets.remove(position);
                }
            }
        }

        // Saving runs even when nothing was removed.
        CustomSettingsRegistry.saveCustomSettings(activity.app.getApplicationContext());

        if (entity != null && activity.settingControls.containsKey(entity.getContainerId())) {
            activity.settingControls.remove(entity.getContainerId());
        }

        // The container must still have a parent; otherwise the click throws instead of leaving
        // the view in place.
        ViewGroup parent = (ViewGroup) activity.actionPanel.container.getParent();
        if (parent == null) {
            throw new RuntimeException("Unable to get ref to the target custom settings views container");
        }

        parent.removeView(activity.actionPanel.container);
    }
}
