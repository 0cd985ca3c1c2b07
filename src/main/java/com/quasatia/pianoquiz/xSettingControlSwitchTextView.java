package com.quasatia.pianoquiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one value of a list, picked by the Integer index stored under a LessonSettings key; the
 * prev and next buttons step the index (wrapping around) and write it back.
 */
public class xSettingControlSwitchTextView extends TextView {

    public ArrayList<String> valueSet = new ArrayList<>();
    public LessonSettings settings = null;
    public String settingKey = null;

    public xSettingControlSwitchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setValueSet(ArrayList<String> values, Button prev, Button next) {
        valueSet = values;
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });
    }

    public final void bindSettings(LessonSettings settings, String settingKey) {
        this.settings = settings;
        this.settingKey = settingKey;
        setText(valueSet.get(settings.getInt(settingKey)));
    }

    public final void step(int delta) {
        int index = (settings.getInt(settingKey) + delta + valueSet.size()) % valueSet.size();
        settings.put(settingKey, index);
        setText(valueSet.get(index));
    }
}
