/*
 * Long-click handler for a settings row that binds that row's control and entity to the action
 * panel before showing it.
 */
package com.quasatia.pianoquiz;

import android.view.View;

/**
 * A long click on a custom row slides in the action panel for that row's preset.
 */
public class SettingsLongClickListener implements View.OnLongClickListener {
    public final xActivityLessonSettings activity;
    public final xSettingControlCheckedBox control;
    public final QuizEntity entity;

    public SettingsLongClickListener(xActivityLessonSettings activity, xSettingControlCheckedBox control, QuizEntity entity) {
        this.activity = activity;
        this.control = control;
        this.entity = entity;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The same panel object is reused, so entity and container are overwritten on each long
        // click. SettingsEditClickListener later reads this entity.
        activity.actionPanel.entity = entity;
        activity.actionPanel.container = control;
        activity.actionPanel.setVisibility(View.VISIBLE);
        activity.actionPanel.startAnimation(activity.slideInAnimation);
        // Returning true consumes the long press, so no ordinary click also fires for it.
        return true;
    }
}
