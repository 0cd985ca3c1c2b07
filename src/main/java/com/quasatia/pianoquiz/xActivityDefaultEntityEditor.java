package com.quasatia.pianoquiz;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

/** Default entity (scale, interval, chord etc.) name and abbreviation editor class */
public final class xActivityDefaultEntityEditor extends AppBaseActivity {

    /** Default state */
    public static final int uncompletedState = 0;

    /** Activity initialized */
    public boolean editorInitialized = false;

    /** Entity ID or null */
    public String entityId = null;

    /** Entity type or null */
    public String entityType = null;

    /** Entity title or null */
    public String entityTitle = null;

    /** Entity name (title) or null */
    public String defaultValue = null;

    /** Entity abbreviation or null */
    public String defaultAbbr = null;

    /** Text view, which displays title */
    public TextView titleView = null;

    /** Edit text box, which contains entity name (not displayed on scales) */
    public EditText nameEdit = null;

    /** Edit text box, which contains entity abbreviation (not displayed on notes) */
    public EditText abbrEdit = null;

    /** Closes editor */
    public final void closeEditor() {
        finish();
        overridePendingTransition(0, R.anim.activity_slide_bottom_out);
    }

    /** Handles back button animation */
    @Override
    public final void onBackPressed() {
        closeEditor();
    }

    /** Sets up editor content */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_entity_editor);

        titleView = (TextView) findViewById(R.id.textViewEditorTitle);
        nameEdit = (EditText) findViewById(R.id.textViewName);
        abbrEdit = (EditText) findViewById(R.id.textViewAbbr);

        InputFilter[] editFilterName = new InputFilter[1];
        // Filters are set before setText below, so loaded names are cut to 25 characters and
        // abbreviations to 12.
        editFilterName[0] = new InputFilter.LengthFilter(25);
        nameEdit.setFilters(editFilterName);

        InputFilter[] editFilterAbbr = new InputFilter[1];
        editFilterAbbr[0] = new InputFilter.LengthFilter(12);
        abbrEdit.setFilters(editFilterAbbr);

        // The intent must carry a valid type, ID and title; otherwise onCreate throws.
        Intent passedIntent = getIntent();
        if (passedIntent != null) {

            entityType = passedIntent.getStringExtra("___entitytype___");
            if (TextUtils.isEmpty(entityType)) {
                throw new RuntimeException("Invalid entity type");
            }
            // Only these four types are accepted. Pitch matches none of the blocks below, so its
            // values stay null and the name field shows empty.
            if (entityType.equals("scale")
                || entityType.equals("interval")
                || entityType.equals("chord")
                || entityType.equals("pitch")) {
                /** Valid entity type */
            } else {
                throw new RuntimeException("Invalid entity type");
            }

            entityId = passedIntent.getStringExtra("___entityid___");
            if (TextUtils.isEmpty(entityId)) {
                throw new RuntimeException("Invalid entity ID");
            }

            entityTitle = passedIntent.getStringExtra("___entitytitle___");
            if (TextUtils.isEmpty(entityTitle)) {
                throw new RuntimeException("Invalid entity settings item title");
            }

        } else {
            throw new RuntimeException("Invalid intent");
        }

        String customName = null;
        String customAbbr = null;

        /** Scale defaults and custom values */
        if (entityType.equals("scale")) {
            // Scales take both name and abbreviation from getScaleLabel.
            defaultValue = CustomSettingsRegistry.getScaleLabel(
                this,
                entityId
            );
            defaultAbbr = CustomSettingsRegistry.getScaleLabel(
                this,
                entityId
            );
            /** Custom name */
            customName = getScaleTitle(entityId);

            /** Custom abbreviation */
            customAbbr = getScaleAbbr(entityId);
        }

        /** Interval defaults and custom values */
        if (entityType.equals("interval")) {
            defaultValue = CustomSettingsRegistry.getIntervalTypeLabel(
                this,
                entityId
            );
            defaultAbbr = CustomSettingsRegistry.getIntervalTypeShortLabel(
                this,
                entityId
            );
            /** Custom name */
            customName = getIntervalTitle(entityId);

            /** Custom abbreviation */
            customAbbr = getIntervalAbbr(entityId);
        }

        /** Chord defaults and custom values */
        if (entityType.equals("chord")) {
            defaultValue = CustomSettingsRegistry.getChordTypeLabel(
                this,
                entityId
            );
            defaultAbbr = CustomSettingsRegistry.getChordTypeShortLabel(
                this,
                entityId
            );
            /** Custom name */
            customName = getChordTitle(entityId);

            /** Custom abbreviation */
            customAbbr = getChordAbbr(entityId);
        }

        if (TextUtils.isEmpty(entityTitle)) {
            throw new RuntimeException("Unable to get entity settings item title");
        }

        /** Display entity title */
        titleView.setText(entityTitle);

        /** Entity name (will not be displayed on scale ) */
        String abbrText;
        // A non-empty custom value wins. The empty marker means an intentionally blank field. Null
        // or empty falls back to the default.
        if (customName != null
            && !TextUtils.isEmpty(customName)) {
            customName = (customName.equals("[[________empty_______]]"))
                ? "" : customName;
        } else {
            customName = defaultValue;
        }
        nameEdit.setText(customName);

        /** Entity abbreviation (will not be displayed on notes) */
        if (customAbbr != null
            && !TextUtils.isEmpty(customAbbr)) {
            // Same rule as the name: the marker gives an empty field, and no custom value gives
            // the default.
            abbrText = (customAbbr.equals("[[________empty_______]]"))
                ? "" : customAbbr;
        } else {
            abbrText = defaultAbbr;
        }
        abbrEdit.setText(abbrText);

        /** Name is hidden for scales */
        if (entityType.equals("scale")) {
            // Scales show only the abbreviation.
            nameEdit.setVisibility(View.GONE);
        }

        /** Abbreviation is hidden for pitches */
        if (entityType.equals("pitch")) {
            // Pitches show only the name.
            abbrEdit.setVisibility(View.GONE);
        }

        findViewById(R.id.buttonCanel).setOnClickListener(
            new EntityEditorCancelListener(this)
        );

        findViewById(R.id.buttonSave).setOnClickListener(
            new EntityEditorSaveListener(this)
        );

        findViewById(R.id.linkRestoreDefault).setOnClickListener(
            new EntityEditorRestoreListener(this)
        );

        // Set last, so any throw above leaves editorInitialized false and no listeners partly attached.
        editorInitialized = true;
    }

    /** Disable object cloning */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    /** Disable writing object */
    private void writeObject(ObjectOutputStream stream) throws IOException {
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
