/*
 * Links one on-screen piano key image to a note index and a highlight flag. The constructor
 * chooses the black or white drawable pair, loads both with the activity's theme, finds the key's
 * ImageView and shows the plain drawable. setHighlighted then switches between the two drawables
 * and stores the flag, which isHighlighted returns. clone and the serialization hooks throw.
 */
package com.quasatia.pianoquiz;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

public final class PianoKey
{
    private static ObjectStreamField[] serialPersistentFields;
    public boolean initialized = false;
    public Activity activity = null;
    public ImageView keyView = null;
    public int keyId = 0;
    public boolean highlighted = false;
    public int noteIndex = 0;

    public Drawable defaultDrawable = null;
    public Drawable highlightDrawable = null;

    /**
     * isBlack only decides which drawable pair is loaded; keyId and noteIndex are stored as given,
     * without range checks.
     */
    public PianoKey(Activity activity, int keyId, int noteIndex, boolean isBlack) {
        this.activity = activity;
        this.keyId = keyId;
        this.highlighted = false;
        this.noteIndex = noteIndex;

        int resBase;
        int resHighlight;
        if (isBlack) {
            resBase = R.drawable.layout_param_piano_editor_piano_key_black;
            resHighlight = R.drawable.layout_param_piano_editor_piano_key_black_highlight;
        } else {
            resBase = R.drawable.layout_param_piano_editor_piano_key_white;
            resHighlight = R.drawable.layout_param_piano_editor_piano_key_white_highlight;
        }

        // Both drawables are loaded once here and reused on every highlight change instead of
        // being loaded again.
        defaultDrawable = activity.getResources().getDrawable(resBase, activity.getTheme());
        highlightDrawable = activity.getResources().getDrawable(resHighlight, activity.getTheme());

        if (defaultDrawable == null) {
            throw new RuntimeException("Unable to get the drawable for default key state");
        }

        if (highlightDrawable == null) {
            throw new RuntimeException("Unable to get the drawable for highlight key state");
        }

        // The key view must be in the activity's current layout. The message includes the note
        // index, for example "for note index 13", to show which key is missing.
        keyView = this.activity.findViewById(keyId);
        if (keyView == null) {
            throw new RuntimeException("Key view container ref is null for note index " + noteIndex);
        }
        // Starts on the plain drawable, which matches highlighted being false.
        keyView.setImageDrawable(defaultDrawable);

        initialized = true;
    }

    public final void setHighlighted(boolean highlighted) {
        if (!initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        // The flag and the image are changed together, so isHighlighted reports what this method
        // last drew.
        this.highlighted = highlighted;
        if (highlighted) {
            keyView.setImageDrawable(highlightDrawable);
        } else {
            keyView.setImageDrawable(defaultDrawable);
        }
    }

    public final boolean isHighlighted() {
        if (!initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        return highlighted;
    }

    public final int getNoteIndex() {
        if (!initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        return noteIndex;
    }

    private void readObject(ObjectInputStream is) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Always throws, so a key is never copied through clone.
        throw new CloneNotSupportedException("Object cannot be cloned");
    }
}
