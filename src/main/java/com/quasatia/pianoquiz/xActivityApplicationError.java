/*
 * Shows the application error screen. When the intent carries a non-empty title extra, it replaces
 * the layout's title text; otherwise the layout's text stays. Back moves the whole task to the
 * background instead of finishing this activity. The clone and serialization hooks throw.
 */
package com.quasatia.pianoquiz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

/** Application error screen class */
public final class xActivityApplicationError extends AppBaseActivity {

    /** Application error screen content */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_error);
        Intent passedIntent = getIntent();
        if (passedIntent != null) {
            String title = passedIntent.getStringExtra("title");
            // A null or empty title leaves the layout's default title in place.
            if (!TextUtils.isEmpty(title)) {
                ((TextView) findViewById(R.id.textViewTitle)).setText(title);
            }
        }
    }

    /** Send the task to back instead of closing the activity */
    @Override
    @SuppressLint("MissingSuperCall")
    public final void onBackPressed() {
        // moveTaskToBack(true) moves the task back even when this activity is not the task root.
        // super.onBackPressed is not called, so the activity stays open, which the
        // MissingSuperCall suppression allows.
        moveTaskToBack(true);
    }

    /** Disable object cloning */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    /** Disable writing object */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Each serialization hook throws, so Java serialization of an instance fails in both
        // directions.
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
