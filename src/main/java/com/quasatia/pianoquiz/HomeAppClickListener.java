package com.quasatia.pianoquiz;

import android.view.View;

public class HomeAppClickListener implements View.OnClickListener {
    public final xActivityHome home;

    public HomeAppClickListener(xActivityHome home) { this.home = home; }

    @Override
    public void onClick(View v) {
        home.openAboutActivity("app");
    }
}
