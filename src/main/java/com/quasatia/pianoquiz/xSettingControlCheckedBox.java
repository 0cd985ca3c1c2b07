package com.quasatia.pianoquiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * A settings checkbox. Once bound, it shows and writes one boolean key of a LessonSettings; the
 * custom rows carry their QuizEntity in preset instead. Dependent controls are enabled only
 * while it is checked.
 */
public class xSettingControlCheckedBox extends CheckBox {

    public String settingKey = null;
    public QuizEntity preset = null;
    public LessonSettings settings = null;
    public ArrayList<View> dependentControls = new ArrayList<>();

    public xSettingControlCheckedBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (settings != null) {
                    settings.put(settingKey, isChecked);
                }
                if (preset != null) {
                    preset.setSelected(isChecked);
                }
                updateDependentControls();
                updateTextAlpha();
            }
        });
    }

    // Binds the control to the key; a reset binds it again to the new settings object
    public final void bindSettings(LessonSettings settings, String settingKey) {
        this.settings = settings;
        this.settingKey = settingKey;
        setChecked(settings.getBoolean(settingKey));
        updateDependentControls();
        updateTextAlpha();
    }

    public final void addDependentControl(View view) {
        dependentControls.add(view);
        view.setEnabled(isChecked());
    }

    public final void updateDependentControls() {
        for (View view : dependentControls) {
            view.setEnabled(isChecked());
        }
    }

    // Unchecked entries are shown faded
    public final void updateTextAlpha() {
        setTextColor(getTextColors().withAlpha(isChecked() ? 255 : 128));
    }
}
