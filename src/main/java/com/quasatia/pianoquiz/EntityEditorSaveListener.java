/*
 * Checks the entity editor's title and abbreviation fields when save is clicked, then writes any
 * changes through the editor's prefsEditor and closes the editor. Which fields apply depends on
 * entityType: the title is checked for interval, chord and pitch, and the abbreviation for scale,
 * interval and chord. Input that is blank, or that contains any QuizEntity separator, brings up an
 * alert and leaves the editor open. Values equal to the defaults, ignoring case, cause the stored
 * keys to be removed rather than written.
 */
package com.quasatia.pianoquiz;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class EntityEditorSaveListener implements View.OnClickListener {

    public final xActivityDefaultEntityEditor editor;

    public EntityEditorSaveListener(final xActivityDefaultEntityEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final void onClick(View view) {
        if (!this.editor.editorInitialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        if (!this.editor.editorInitialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // Stays null while input is valid; the first failing check sets it, and the later checks
        // are then skipped.
        String validationMessage = null;
        String errorCommon = "";
        ArrayList<String> separators = QuizEntity.getSeparators();
        // Builds the separator list shown in the error text, each separator followed by a space,
        // giving "@ { } [ ] , ; : = ".
        for (String separator:separators) {
            errorCommon = errorCommon + separator + " ";
        }
        // Validate title
        String errorTitle = this.editor.getString(R.string.page_piano_editor_validation_error_full_title) + " " + errorCommon;
        if (this.editor.entityType.equals("interval") || this.editor.entityType.equals("chord") || this.editor.entityType.equals("pitch")) {
            String input = this.editor.nameEdit.getText() + "";
            // A blank or whitespace-only title fails; the separator scan below runs only if this
            // check passed.
            if (TextUtils.isEmpty(input.trim())) {
                validationMessage = errorTitle;
            }
            // Check separators
            if (TextUtils.isEmpty(validationMessage)) {
                for (String separator:separators) {
                    if (input.indexOf(separator) >= 0) {
                        validationMessage = errorTitle;
                        break;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(validationMessage)) {
            if (this.editor.entityType.equals("scale") || this.editor.entityType.equals("interval") || this.editor.entityType.equals("chord")) {
                String error = this.editor.getString(R.string.page_piano_editor_validation_error_short_title) + " " + errorCommon;
                // Appending to the empty string turns the editable text into a String; an empty
                // abbreviation is allowed, and only separators are rejected.
                String abbr = this.editor.abbrEdit.getText() + "";
                for (String separator:separators) {
                    if (abbr.indexOf(separator) >= 0) {
                        validationMessage = error;
                        break;
                    }
                }
            }
        }
        // Show error if title/abbr are not valid
        if (!TextUtils.isEmpty(validationMessage)) {
            // The dialog's OK handler is EntityEditorAlertOkListener; returning right after show
            // keeps the editor open and writes nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.editor, android.R.style.Theme_Material_Dialog_Alert);
            String alertTitle = this.editor.getString(R.string.page_lesson_settings_validataion_alert_title);
            builder.setTitle(alertTitle);
            builder.setMessage(validationMessage);
            builder.setPositiveButton(R.string.ok, new EntityEditorAlertOkListener(this.editor));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
            return;
        }
        // Title
        String title = this.editor.defaultValue;
        // Scales have no title field, so their title keeps defaultValue and the unchanged check
        // below compares only the abbreviation for them.
        if (this.editor.entityType.equals("interval") || this.editor.entityType.equals("chord") || this.editor.entityType.equals("pitch")) {
            title = this.editor.nameEdit.getText().toString().trim();
        }
        // Abbreviation
        String abbr = this.editor.defaultAbbr;
        // Pitch has no abbreviation field, so it keeps defaultAbbr.
        if (this.editor.entityType.equals("scale") || this.editor.entityType.equals("interval") || this.editor.entityType.equals("chord")) {
            abbr = this.editor.abbrEdit.getText().toString().trim();
        }
        // Check no change
        if (title.toLowerCase().equals(this.editor.defaultValue.trim().toLowerCase()) && abbr.toLowerCase().equals(this.editor.defaultAbbr.trim().toLowerCase())) {
            // The comparison ignores case: a title of "Major" against a default of "major" counts
            // as unchanged. Both values then become null, which the save branches below turn into
            // key removals.
            title = null;
            abbr = null;
        }
        // Save changes
        if (this.editor.entityType.equals("scale")) {
            String key = this.editor.entityId;
            String keyTitle = this.editor.scaleTitlePrefix + key;
            String keyAbbr = this.editor.scaleAbbrPrefix + key;
            // Scales store only an abbreviation; the title key for this entity is removed on every
            // save.
            this.editor.prefsEditor.remove(keyTitle);
            if (abbr == null) {
                this.editor.prefsEditor.remove(keyAbbr);
            } else {
                // A cleared abbreviation is stored as a fixed marker string instead of an empty
                // string, so it is still written rather than removed.
                abbr = TextUtils.isEmpty(abbr.trim()) ? "[[________empty_______]]" : abbr.trim();
                this.editor.prefsEditor.putString(keyAbbr, abbr);
            }
            this.editor.prefsEditor.apply();
        }
        // Interval and chord keep the title and the abbreviation under separate prefixed keys
        // built from entityId; a null value removes the key, and anything else is trimmed and
        // stored.
        if (this.editor.entityType.equals("interval")) {
            String key = this.editor.entityId;
            String keyTitle = this.editor.intervalTitlePrefix + key;
            String keyAbbr = this.editor.intervalAbbrPrefix + key;
            if (title == null) {
                this.editor.prefsEditor.remove(keyTitle);
            } else {
                title = TextUtils.isEmpty(title.trim()) ? "[[________empty_______]]" : title.trim();
                this.editor.prefsEditor.putString(keyTitle, title);
            }
            if (abbr == null) {
                this.editor.prefsEditor.remove(keyAbbr);
            } else {
                abbr = TextUtils.isEmpty(abbr.trim()) ? "[[________empty_______]]" : abbr.trim();
                this.editor.prefsEditor.putString(keyAbbr, abbr);
            }
            this.editor.prefsEditor.apply();
        }
        // Same steps as the interval branch, using the chord key prefixes.
        if (this.editor.entityType.equals("chord")) {
            String key = this.editor.entityId;
            String keyTitle = this.editor.chordTitlePrefix + key;
            String keyAbbr = this.editor.chordAbbrPrefix + key;
            if (title == null) {
                this.editor.prefsEditor.remove(keyTitle);
            } else {
                title = TextUtils.isEmpty(title.trim()) ? "[[________empty_______]]" : title.trim();
                this.editor.prefsEditor.putString(keyTitle, title);
            }
            if (abbr == null) {
                this.editor.prefsEditor.remove(keyAbbr);
            } else {
                abbr = TextUtils.isEmpty(abbr.trim()) ? "[[________empty_______]]" : abbr.trim();
                this.editor.prefsEditor.putString(keyAbbr, abbr);
            }
            this.editor.prefsEditor.apply();
        }
        // Close the editor
        this.editor.closeEditor();
    }
}
