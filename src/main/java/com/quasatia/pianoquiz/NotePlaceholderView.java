/*
 * Wraps the views of one note placeholder. The constructor finds the container, the click view,
 * the note text and the modifier text in the activity, and throws if any of them is missing. It
 * also takes the container background as a TransitionDrawable and loads the click animation. After
 * that, setNoteLabels shows a note name with an optional modifier. clone and the serialization
 * hooks all throw.
 */
package com.quasatia.pianoquiz;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.Objects;

public final class NotePlaceholderView
{
    private static ObjectStreamField[] serialPersistentFields;
    public boolean initialized = false;
    public Activity activity = null;
    public View container = null;
    public View clickView = null;
    public TextView noteText = null;
    public TextView modifierText = null;
    public TransitionDrawable background = null;
    public Animation clickAnimation = null;

    public NotePlaceholderView(Activity activity, int containerId, int clickViewId, int noteTextId, int modifierTextId) {
        this.activity = activity;

        // The ids must be in the layout the activity already shows. Each missing view throws with
        // its own message, so the error names which part is absent.
        container = this.activity.findViewById(containerId);
        if (container == null) {
            throw new RuntimeException("Note placeholder container ref is null");
        }

        clickView = this.activity.findViewById(clickViewId);
        if (clickView == null) {
            throw new RuntimeException("Note click animation view ref is null");
        }

        noteText = this.activity.findViewById(noteTextId);
        if (noteText == null) {
            throw new RuntimeException("Note text view ref is null");
        }

        modifierText = this.activity.findViewById(modifierTextId);
        if (modifierText == null) {
            throw new RuntimeException("Note modifier text view ref is null");
        }

        // The container's background must be a TransitionDrawable; any other drawable makes this
        // cast throw ClassCastException.
        background = (TransitionDrawable) container.getBackground();
        // With cross-fade off, the first layer stays fully drawn while the second fades in over
        // it.
        background.setCrossFadeEnabled(false);

        clickAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.pitch_note_click_scale);

        initialized = true;
    }

    public final void setNoteLabels(String note, String modifier) {
        if (!initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        // A null note throws NullPointerException with this message before any view changes.
        Objects.requireNonNull(note, "Note text is NULL");
        // A null or empty modifier hides its view with GONE, so it takes no layout space. For
        // example, ("C", null) shows only C, while ("C", "#") shows both labels.
        if (TextUtils.isEmpty(modifier)) {
            modifierText.setVisibility(View.GONE);
        } else {
            modifierText.setText(modifier);
            modifierText.setVisibility(View.VISIBLE);
        }
        noteText.setText(note);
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
        // Always throws, so a placeholder is never copied through clone.
        throw new CloneNotSupportedException("Object cannot be cloned");
    }
}
