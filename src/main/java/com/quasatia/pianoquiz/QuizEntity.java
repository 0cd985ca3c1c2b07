/*
 * Holds one quiz entity (a scale, interval or chord type tag, full and short titles, selected key
 * numbers and formula notes) and converts it to and from a journal string of key=value entries
 * joined by "@". parse builds an entity through the setters, requires version 2 and then a passing
 * validate, and returns null on any of these failures; serialize validates first and writes the
 * same keys back. validate is the shared gate and returns the first error message or null. Its
 * separator list includes "@", "=" and ";", the characters that delimit entries, pairs and lists.
 */
package com.quasatia.pianoquiz;

import android.content.Context;
import android.text.TextUtils;

import java.io.ObjectStreamField;
import java.text.DecimalFormat;
import java.util.ArrayList;

// Class used to access a journal entity stored
// as a string
public final class QuizEntity extends Object {

    private static ObjectStreamField[] serialPersistentFields;

    /**
     * validate reads all of its messages through this context.
     */
    public Context context = null;
    public boolean initialized = false;

    // Internal properties storing contents of the journal entity
    public String containerId = null;
    public String entityType = null;
    public String fullTitle = null;
    public String shortTitle = null;
    /**
     * Defaults to true, so a parsed journal without an is_selected entry yields a selected entity.
     */
    public boolean selected = true;
    /**
     * Key numbers in stored order; validate compares only the first and last entries.
     */
    public ArrayList<Integer> selectedKeys = new ArrayList<Integer>();
    /**
     * Parsed and written as decimal numbers; validate requires at least one entry.
     */
    public Float[] formulaNotes = null;

    // Instantiates the class
    public QuizEntity() {
        // Taken from xApplication.instance at construction; the getString calls in validate depend
        // on it.
        this.context = xApplication.instance;
        this.selected = true;
        this.initialized = true;
    }

    // Validates contents and returns error message
    public final String validate() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // Only these three type tags pass, the same set that setEntityType enforces with an
        // exception. An entity whose type was never set fails the same way.
        if (this.entityType == null || !this.entityType.equals("__type_scale__") && !this.entityType.equals("__type_interval__") && !this.entityType.equals("__type_chord__")) {
            return this.context.getString(R.string.page_piano_editor_validation_error_unexpected);
        }
        // Checks run in a fixed order and the first failure returns, so title problems are
        // reported before key problems.
        if (TextUtils.isEmpty(this.fullTitle)) {
            return this.context.getString(R.string.page_piano_editor_validation_error_full_title);
        }
        // Length limits: the full title may have at most 25 characters and the short title at most
        // 12, and both must be non-empty.
        if (this.fullTitle.length() > 25) {
            return this.context.getString(R.string.page_piano_editor_validation_error_unexpected);
        }
        if (TextUtils.isEmpty(this.shortTitle)) {
            return this.context.getString(R.string.page_piano_editor_validation_error_short_title);
        }
        if (this.shortTitle.length() > 12) {
            return this.context.getString(R.string.page_piano_editor_validation_error_unexpected);
        }
        // Check scale
        if (this.entityType.equals("__type_scale__")) {
            boolean valid = false;
            // A scale needs 1 to 12 keys, with the last minus the first below 12: keys
            // 60,62,64,65,67,69,71 span 11 and pass, while adding 72 makes the span 12 and fails.
            if (this.selectedKeys.size() > 0 && this.selectedKeys.size() <= 12) {
                int firstNote = this.selectedKeys.get(0);
                int lastNote = this.selectedKeys.get(this.selectedKeys.size() - 1);
                if (lastNote - firstNote < 12) {
                    valid = true;
                }
            }
            if (!valid) {
                return this.context.getString(R.string.page_piano_editor_validation_error_scales);
            }
        }
        // Check interval
        if (this.entityType.equals("__type_interval__")) {
            boolean valid = false;
            // An interval needs exactly two keys whose difference is below 24, e.g. 60 and 83
            // pass, 60 and 84 fail.
            if (this.selectedKeys.size() == 2) {
                int firstNote = this.selectedKeys.get(0);
                int lastNote = this.selectedKeys.get(this.selectedKeys.size() - 1);
                if (lastNote - firstNote < 24) {
                    valid = true;
                }
            }
            if (!valid) {
                return this.context.getString(R.string.page_piano_editor_validation_error_intervals);
            }
        }
        // Check chord
        if (this.entityType.equals("__type_chord__")) {
            boolean valid = false;
            // A chord takes 1 to 10 keys spanning less than 24.
            if (this.selectedKeys.size() > 0 && this.selectedKeys.size() <= 10) {
                int firstNote = this.selectedKeys.get(0);
                int lastNote = this.selectedKeys.get(this.selectedKeys.size() - 1);
                if (lastNote - firstNote < 24) {
                    valid = true;
                }
            }
            if (!valid) {
                return this.context.getString(R.string.page_piano_editor_validation_error_chords);
            }
        }
        // Check formula exists
        if (this.formulaNotes == null || this.formulaNotes.length == 0) {
            return this.context.getString(R.string.page_piano_editor_validation_error_unexpected);
        }
        // Check separators not used in full/short title
        ArrayList<String> separators = QuizEntity.getSeparators();
        // For each separator the full title is tested before the short title, so the full-title
        // message wins when both titles contain separators.
        for (String separator:separators) {
            if (this.fullTitle.contains(separator)) {
                return this.context.getString(R.string.page_piano_editor_validation_error_full_title);
            }
            if (this.shortTitle.contains(separator)) {
                return this.context.getString(R.string.page_piano_editor_validation_error_short_title);
            }
        }
        // NO issues detected
        return null;
    }

    // Creates a new entity instance by parsing journal string
    public static final QuizEntity parse(String journalString) {
        // Null or empty input returns null before any entity is created.
        if (TextUtils.isEmpty(journalString)) { return null; }

        QuizEntity entity = new QuizEntity();

        // Starts at -1, so a journal with no __version__ entry fails the version check after the
        // loop.
        long version = -1;

        // String.split drops trailing empty strings, so the final "@" that serialize writes adds
        // no entry.
        String[] lines = journalString.split("@");
        // Entries are applied in order, so a repeated key overwrites the earlier value. A
        // malformed number or an unknown entity_type throws out of parse instead of returning
        // null.
        for (String line:lines) {
            if (TextUtils.isEmpty(line)) { continue; }
            // Get key-value pair
            String[] pair = line.split("=");
            // An entry without exactly one "=", or with an empty key or value, is skipped, so a
            // value containing "=" is dropped.
            if (pair.length != 2) { continue; }
            String key = pair[0];
            String value = pair[1];
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) { continue; }
            // Version
            if (key.equals("__version__")) { version = Long.parseLong(value); }
            // Container ID
            if (key.equals("container_id")) { entity.setContainerId(value); }
            // Entity type
            if (key.equals("entity_type")) { entity.setEntityType(value); }
            // Selected
            if (key.equals("is_selected")) {
                value = value.trim().toLowerCase();
                // Only "yes", after trimming and lowercasing, selects the entity; any other value
                // deselects it.
                boolean selected = value.equals("yes") ? true : false;
                entity.setSelected(selected);
            }
            // Full title
            if (key.equals("entity_full_title")) { entity.setFullTitle(value.trim()); }
            // Short title
            if (key.equals("entity_short_title")) {
                value = value.trim();
                // The blank marker written by serialize maps back to an empty short title.
                if (value.equals("[[__________blank__________]]")) { value = ""; }
                entity.setShortTitle(value);
            }
            // Selected keys
            if (key.equals("selected_keys")) {
                // Empty items are skipped, so "60;;64;" gives [60, 64].
                String[] keys = value.split(";");
                ArrayList<Integer> list = new ArrayList<Integer>();
                for (String k:keys) {
                    if (TextUtils.isEmpty(k)) { continue; }
                    list.add(Integer.parseInt(k));
                }
                entity.setSelectedKeys(list);
            }
            // Formula notes
            if (key.equals("formula_for_target_notes")) {
                String[] notes = value.split(";");
                ArrayList<Float> listTmp = new ArrayList<Float>();
                for (String note:notes) {
                    if (TextUtils.isEmpty(note)) { continue; }
                    // Commas become dots because serialize formats with the default locale, where
                    // the decimal mark may be a comma; "1,5" parses as 1.5.
                    listTmp.add(Float.parseFloat(note.replace(",", ".")));
                }
                // Copied into a Float array, the form setFormulaNotes takes.
                Float[] list = new Float[listTmp.size()];
                for (int i = 0; i < listTmp.size(); i++) {
                    list[i] = listTmp.get(i);
                }
                entity.setFormulaNotes(list);
            }
        }

        if (version != 2) { return null; }

        // Validation runs last, after every entry has been applied, so entries may appear in any
        // order.
        String validationError = entity.validate();
        if (validationError != null) { return null; }

        return entity;
    }

    // Returns list of separator characters
    // to be checked when editing an entity
    public static final ArrayList<String> getSeparators() {
        // A new list is built on each call, so a caller may change it without affecting other
        // callers.
        ArrayList<String> separators = new ArrayList<String>();
        separators.add("@");
        separators.add("{");
        separators.add("}");
        separators.add("[");
        separators.add("]");
        separators.add(",");
        separators.add(";");
        separators.add(":");
        separators.add("=");
        return separators;
    }

    // Returns the container ID
    public final String getContainerId() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        return this.containerId;
    }

    // Sets the container ID
    public final void setContainerId(String containerId) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.containerId = containerId;
    }

    // Returns the full title of the entity
    public final String getFullTitle() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        return this.fullTitle;
    }

    // Sets the full title for the entity
    public final void setFullTitle(String fullTitle) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.fullTitle = fullTitle;
    }

    // Returns the short title of the entity
    public final String getShortTitle() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        return this.shortTitle;
    }

    // Sets the short title for the entity
    public final void setShortTitle(String shortTitle) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.shortTitle = shortTitle;
    }

    // Returns the entity type
    public final String getEntityType() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        return this.entityType;
    }

    // Sets the entity type
    public final void setEntityType(String type) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // Any other tag throws; a null type throws NullPointerException from equals.
        if (!type.equals("__type_scale__") && !type.equals("__type_interval__") && !type.equals("__type_chord__")) {
            throw new RuntimeException("Unexpected entity type");
        }
        this.entityType = type;
    }

    // Sets the formula steps to reach all
    // the notes of the scale/interval/chord
    public final void setFormulaNotes(Float[] steps) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // Stores the array reference as given; an empty array is accepted here and rejected only
        // by validate.
        this.formulaNotes = steps;
    }

    // Returns the formula steps to reach all
    // the notes of the scale/interval/chord
    public final Float[] getFormulaNotes() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        return this.formulaNotes;
    }

    // Sets whether this item is selected
    public final void setSelected(boolean selected) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.selected = selected;
    }

    // Returns whether this item is selected
    public final boolean isSelected() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        return this.selected;
    }

    // Returns the list of selected keys
    public final ArrayList<Integer> getSelectedKeys() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // Returns the stored list itself, so changes made by the caller modify this entity.
        return this.selectedKeys;
    }

    // Sets the list of selected keys
    public final void setSelectedKeys(ArrayList<Integer> keys) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // Stores the given list reference; parse passes a freshly built list.
        this.selectedKeys = keys;
    }

    // Serializes the entity into a journal string
    public final String serialize() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // Validate before serialization
        String validationError = this.validate();
        // An invalid entity serializes to null, never to a partial string.
        if (validationError != null) {
            return null;
        }
        // Set version
        int journalVersion = 2;
        String result = "";
        // Fields are written in a fixed order, each followed by "@", so the result ends with "@".
        result += "__version__=" + journalVersion;
        result = result + "@";
        // Set container ID
        result += "container_id=" + this.containerId;
        result = result + "@";
        // Set entity type
        result += "entity_type=" + this.entityType;
        result = result + "@";
        // Set full title
        String newValue = this.fullTitle.trim();
        result += "entity_full_title=" + newValue;
        result = result + "@";
        // Set short title
        newValue = this.shortTitle.trim();
        // A short title that trims to empty is written as the blank marker, so the pair keeps a
        // non-empty value that parse will not skip.
        if (TextUtils.isEmpty(newValue)) { newValue = "[[__________blank__________]]"; }
        result += "entity_short_title=" + newValue;
        result = result + "@";
        // Keys
        String keysString = "";
        boolean keyAdded = false;
        for (Integer key:this.selectedKeys) {
            // Null keys are skipped, and the ";" goes before every key except the first, e.g.
            // 60;64;67.
            if (key == null) { continue; }
            if (keyAdded) { keysString = keysString + ";"; }
            keysString += key;
            keyAdded = true;
        }
        result += "selected_keys=" + keysString;
        result = result + "@";
        // Notes
        DecimalFormat noteFormat = new DecimalFormat("##.0");
        String notesString = "";
        boolean noteAdded = false;
        // validate above ensures formulaNotes is non-null and non-empty here; null entries are
        // skipped like null keys.
        for (Float note:this.formulaNotes) {
            if (note == null) { continue; }
            if (noteAdded) { notesString = notesString + ";"; }
            // Pattern "##.0" always shows one decimal and omits a zero integer part: 2 becomes
            // "2.0" and 0.5 becomes ".5", while 1.25 is rounded half-even to "1.2".
            notesString += noteFormat.format(note);
            noteAdded = true;
        }
        result += "formula_for_target_notes=" + notesString;
        result = result + "@";
        // Is selected
        result += "is_selected=" + (this.selected ? "yes" : "no");
        result = result + "@";
        // Return data
        return result;
    }
}
