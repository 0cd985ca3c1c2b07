package com.quasatia.pianoquiz;

import android.text.TextUtils;

import java.io.ObjectStreamField;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to store and manipulate with loaded lesson settings
 */
public final class LessonSettings extends HashMap<String, Object> {

    private static ObjectStreamField[] serialPersistentFields;

    /** Stores settings container ID */
    public String containerId;

    /** Creates settings container with the given ID */
    public LessonSettings(String containerId) {
        super();
        if (TextUtils.isEmpty(containerId)) {
            throw new RuntimeException("Settings container ID can not be empty");
        }
        this.containerId = containerId;
        // put and get throw until this flag is true, so it is set only after the ID check passes.
        initialized = true;
    }

    /** Gets boolean parameter */
    public final Boolean getBoolean(String key) {
        // A missing key gives false. A present value must be a Boolean, or the cast throws
        // ClassCastException.
        if (this.containsKey(key)) {
            return ((Boolean) this.get(key)).booleanValue();
        }
        return false;
    }

    /** Gets integer parameter */
    public final int getInt(String key) {
        // A missing key gives 0. The stored value must be an Integer; other number types throw
        // ClassCastException.
        if (this.containsKey(key)) {
            return (int) this.get(key);
        }
        return 0;
    }

    /** Whether the instance is initialized */
    public boolean initialized = false;

    /**
     * Puts elements to map
     */
    @Override
    public final Object put(String key, Object value) {
        // Empty keys and null values are rejected, so a null from get always means the key is
        // absent.
        if (initialized) {
            if (TextUtils.isEmpty(key)) {
                throw new RuntimeException("Settings key is empty");
            }
            if (value == null) {
                throw new RuntimeException("Settings value is empty");
            }
            return super.put(key, value);
        }
        throw new RuntimeException("Class or instance is not initialized");
    }

    /**
     * Gets elements from map
     */
    @Override
    public final Object get(Object key) {
        if (initialized) {
            if (key == null) {
                throw new RuntimeException("Settings key is empty");
            } else if (TextUtils.isEmpty((String) key)) {
                throw new RuntimeException("Settings key is empty");
            }
            return super.get(key);
        }
        throw new RuntimeException("Class or instance is not initialized");
    }

    /**
     * Loads settings from JSON
     */
    public static LessonSettings fromJson(String containerId, String jsonData, LessonSettings targetDefaults) {
        /** Check target defaults */
        if (targetDefaults == null) {
            throw new RuntimeException("Invalid target defaults settings container");
        }
        /** Check container ID */
        if (TextUtils.isEmpty(containerId)) {
            throw new RuntimeException("Settings container ID can not be empty");
        }
        /** Check JSON data string */
        if (TextUtils.isEmpty(jsonData)) {
            throw new RuntimeException("Settings JSON data string can not be empty");
        }
        try {
            /** Init JSON object */
            JSONObject jsonObject = new JSONObject(jsonData);
            /** Get JSON keys iterator */
            Iterator<?> jsonKeysIterator = jsonObject.keys();
            /** Init final settings containers */
            LessonSettings resultSettings = new LessonSettings(containerId);
            // Loaded values go into a separate container, so only keys present in the defaults
            // reach the result.
            LessonSettings loadedSettings = new LessonSettings(containerId);
            /** Loop through the keys */
            while (jsonKeysIterator.hasNext()) {
                /** Get current key and value */
                String currentKey = (String) jsonKeysIterator.next();
                Object currentValue = jsonObject.get(currentKey);
                /** Check current key and value and add data to loaded container */
                if (!TextUtils.isEmpty(currentKey) && currentValue != null) {
                    // Keys are trimmed, so " tempo" matches a default "tempo".
                    loadedSettings.put(currentKey.trim(), currentValue);
                }
            }
            /** Check version */
            long settingsVersion = -1;
            if (loadedSettings.containsKey("__version__")) {
                // __version__ must be a numeric JSON string. A JSON number throws
                // ClassCastException, and non-digits throw NumberFormatException; neither is
                // caught here.
                settingsVersion = Long.parseLong((String) loadedSettings.get("__version__"));
            }
            // Any version but 16, including a missing key (-1), returns null instead of throwing,
            // so callers must check for null.
            if (settingsVersion != 16L) {
                return null;
            }
            /** Iterate through the default settings */
            for (Map.Entry<String, Object> defaultEntry : targetDefaults.entrySet()) {
                /** Use loaded value, or default value if key is not found */
                String defaultKey = defaultEntry.getKey();
                // The result holds exactly the default keys. Extra JSON keys are dropped, and
                // loaded value types are not checked against the defaults.
                resultSettings.put(
                    defaultKey,
                    (loadedSettings.containsKey(defaultKey))
                        ? loadedSettings.get(defaultKey)
                        : targetDefaults.get(defaultKey));
            }
            /** Success */
            return resultSettings;
        } catch (JSONException ex) {
            // Any JSON parse error becomes a RuntimeException without the original cause.
            throw new RuntimeException("JSON parsing exception");
        }
    }

}
