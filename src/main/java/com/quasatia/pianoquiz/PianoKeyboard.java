/*
 * Builds a two-octave keyboard of 24 PianoKey objects from fixed view ids and answers queries
 * about their highlight state. Keys are added in note order, so a key's position in the list
 * equals its note index, 0 to 23. getHighlightedKeys collects the keys whose flag is set,
 * clearHighlights resets every key, and getKeys hands out the live list. clone and the
 * serialization hooks throw.
 */
package com.quasatia.pianoquiz;

import android.app.Activity;
import android.view.View;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.ArrayList;

public final class PianoKeyboard
{
    private static ObjectStreamField[] serialPersistentFields;
    public boolean initialized = false;
    public Activity activity = null;
    public View container = null;
    public ArrayList<PianoKey> keys = null;

    public PianoKeyboard(Activity activity, int containerId) {
        this.activity = activity;

        // The container is only checked for existence; the keys are looked up in the whole
        // activity, not inside this container.
        container = this.activity.findViewById(containerId);
        if (container == null) {
            throw new RuntimeException("Keyboard view container ref is null");
        }
        keys = new ArrayList<>();

        // Black keys sit at positions 1, 3, 6, 8 and 10 of each twelve, the layout of a piano
        // octave starting on C. For example, index 15 is 12 + 3, the second black key of the upper
        // octave.
        keys.add(new PianoKey(this.activity, R.id.highlightNote_1, 0, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_2, 1, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_3, 2, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_4, 3, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_5, 4, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_6, 5, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_7, 6, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_8, 7, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_9, 8, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_10, 9, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_11, 10, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_12, 11, false));

        // The upper octave repeats the same pattern with ids ending in _1 and note indices 12 to
        // 23.
        keys.add(new PianoKey(this.activity, R.id.highlightNote_1_1, 12, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_2_1, 13, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_3_1, 14, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_4_1, 15, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_5_1, 16, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_6_1, 17, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_7_1, 18, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_8_1, 19, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_9_1, 20, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_10_1, 21, false));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_11_1, 22, true));
        keys.add(new PianoKey(this.activity, R.id.highlightNote_12_1, 23, false));

        // Any missing key view throws inside PianoKey before this line, so a finished keyboard
        // starts with all 24 keys.
        initialized = true;
    }

    public final ArrayList<PianoKey> getKeys() {
        if (!initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        // Returns the internal list, not a copy, so adding to it or removing from it changes the
        // keyboard itself.
        return keys;
    }

    public final ArrayList<PianoKey> getHighlightedKeys() {
        if (!initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        // A new list is built on each call, in note order, and is empty when no key is
        // highlighted.
        ArrayList<PianoKey> highlightedKeys = new ArrayList<>();

        for (PianoKey key : keys) {
            if (key.isHighlighted()) {
                highlightedKeys.add(key);
            }
        }

        return highlightedKeys;
    }

    public final void clearHighlights() {
        if (!initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        // Every key is reset and redrawn with its plain drawable, even one that was not
        // highlighted.
        for (PianoKey key : keys) {
            key.setHighlighted(false);
        }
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
        // Always throws, so a keyboard is never copied through clone.
        throw new CloneNotSupportedException("Object cannot be cloned");
    }
}
