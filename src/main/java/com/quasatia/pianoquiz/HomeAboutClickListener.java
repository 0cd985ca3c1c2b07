/*
 * Click handler that opens the about screen with the key "app" through the home activity held from
 * construction.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class HomeAboutClickListener implements View.OnClickListener {
    public final xActivityHome home;

    public HomeAboutClickListener(xActivityHome home) { this.home = home; }

    @Override
    public void onClick(View v) {
        home.openAboutActivity("app");
    }
}
