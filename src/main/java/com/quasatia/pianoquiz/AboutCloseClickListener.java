/*
 * Click handler that closes the about screen, with no enter animation for the screen beneath and a
 * slide-down exit.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class AboutCloseClickListener implements View.OnClickListener {
    public final xActivityAbout activity;

    public AboutCloseClickListener(
            xActivityAbout activity
    ) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
        activity.overridePendingTransition(0, R.anim.activity_slide_bottom_out);
    }
}
