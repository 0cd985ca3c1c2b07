/*
 * Shows an about page in a web view. onCreate shows a loading spinner and hides the web view.
 * onStart then loads the page named by the intent's contentKey extra, once per instance, and swaps
 * the spinner for the web view. Back closes the screen with a slide-down exit animation. The clone
 * and Java serialization hooks throw.
 */
package com.quasatia.pianoquiz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

/** About application */
public final class xActivityAbout extends AppBaseActivity {

    /** Default state */
    public static final int uncompletedState = 0;

    /** Main web view */
    public xWebViewAboutContent webView;

    /** Did we already called load content */
    public boolean contentLoaded = false;

    /** Define activity content on start */
    @Override
    public final void onStart() {
        super.onStart();
        // The close listener is attached again on every start, which replaces the listener set on
        // the earlier start.
        findViewById(R.id.buttonClose).setOnClickListener(new AboutCloseClickListener(this));
        /** Load content into the web view */
        if (!contentLoaded) {
            // The flag is set before the load check, so later onStart calls skip loading. A
            // missing intent or an empty contentKey also marks the content as loaded, and nothing
            // is loaded on later starts either.
            contentLoaded = true;
            Intent passedIntent = getIntent();
            if (passedIntent != null) {
                String contentKey = passedIntent.getStringExtra("contentKey");
                if (!TextUtils.isEmpty(contentKey)) {
                    webView.loadContent(contentKey);
                }
            }
        }
        // Runs after each start whether or not content was loaded, so the spinner is hidden and
        // the web view shown even when no page was requested.
        findViewById(R.id.spinnerContainer).setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /** Handles back button animation */
    @Override
    public final void onBackPressed() {
        finish();
        // An enter animation of 0 means none, so only the closing screen slides out toward the
        // bottom.
        overridePendingTransition(0, R.anim.activity_slide_bottom_out);
    }

    /** Define activity content on create */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        /** Init web view */
        webView = (xWebViewAboutContent) findViewById(R.id.mainWebView);
        // The spinner stays visible until onStart, which runs after onCreate and does the swap.
        findViewById(R.id.spinnerContainer).setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    /** Disable object cloning */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    /** Disable writing object */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Each serialization hook throws, so writing or reading an instance through Java
        // serialization fails.
        throw new IOException("Object cannot be serialized");
    }

    /** Disable writing object */
    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    /** Disable reading object */
    private void readObject(ObjectInputStream stream) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    /** Disable reading object */
    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    private static ObjectStreamField[] serialPersistentFields;
}
