package com.quasatia.pianoquiz;

import android.view.View;

public class CloseClickListener implements View.OnClickListener {
    public final xActivityLessonHome home;

    public CloseClickListener(xActivityLessonHome home) {
        this.home = home;
    }

    @Override
    public void onClick(View view) {
        home.finish();
    }
}
