/*
 * Base activity for a lesson screen. onCreate reads the required lesson key from the launching
 * intent and stops with an exception if it is absent. It then marks the instance initialized, and
 * only after that can getLessonData load the settings for that key. Settings are built from the
 * registry defaults for the key and passed through loadSettings. clone and the serialization hooks
 * all throw.
 */
package com.quasatia.pianoquiz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

public class LessonActivity extends AppBaseActivity
{
    private static ObjectStreamField[] serialPersistentFields;
    public boolean lessonInitialized = false;
    public String lessonKey = null;
    public boolean isTheoryMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            // A missing intent, or a "lessonKey" extra that is null or empty, stops creation with
            // a RuntimeException instead of running a lesson without a key.
            throw new RuntimeException("Invalid intent");
        }

        String key = intent.getStringExtra("lessonKey");
        if (TextUtils.isEmpty(key)) {
            throw new RuntimeException("Invalid lesson key");
        }
        lessonKey = key;
        if (TextUtils.isEmpty(lessonKey)) {
            throw new RuntimeException("Current lesson ID is empty");
        }

        isTheoryMode = false;
        if (lessonKey.equals("intervals")) {
            isTheoryMode = true;
        }
        if (lessonKey.equals("chords")) {
            isTheoryMode = true;
        }
        if (lessonKey.equals("pitch")) {
            isTheoryMode = true;
        }
        isTheoryMode = false;

        // Set last, so getLessonData works only once a non-empty key has been stored.
        lessonInitialized = true;
    }

    /**
     * Throws until onCreate has completed, because lessonInitialized is false until then. Each
     * call builds and loads a new settings object.
     */
    public final LessonSettings getLessonData() {
        if (!lessonInitialized) {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }

        Context context = getApplicationContext();
        // The default settings for the key are created first and passed to loadSettings together
        // with the application context. Its result is returned unchanged.
        LessonSettings settings = CustomSettingsRegistry.createDefaultSettings(lessonKey);
        return CustomSettingsRegistry.loadSettings(context, lessonKey, settings);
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
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }
}
