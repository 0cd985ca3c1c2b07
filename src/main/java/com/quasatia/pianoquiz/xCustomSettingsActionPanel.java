package com.quasatia.pianoquiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The Edit / Delete / Close panel of the settings page; holds the custom preset it acts on and
 * that preset's row.
 */
public class xCustomSettingsActionPanel extends LinearLayout {

    public QuizEntity entity = null;
    public View container = null;

    public xCustomSettingsActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
