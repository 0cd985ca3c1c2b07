package com.quasatia.pianoquiz;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view of the about screen; shows the help page of a key ("app", "scales", "intervals",
 * "chords", "pitch", "piano_editor") from assets/help.
 */
public class xWebViewAboutContent extends WebView {

    public xWebViewAboutContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void loadContent(String key) {
        loadUrl("file:///android_asset/help/" + key + ".html");
    }
}
