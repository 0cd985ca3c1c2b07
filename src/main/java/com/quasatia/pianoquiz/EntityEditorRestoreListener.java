/*
 * On click, sets the editor's name and abbreviation fields back to its default values, replacing
 * whatever was typed.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class EntityEditorRestoreListener implements View.OnClickListener
{
    public final xActivityDefaultEntityEditor editor;

    public EntityEditorRestoreListener(xActivityDefaultEntityEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(View v) {
        editor.nameEdit.setText(editor.defaultValue);
        editor.abbrEdit.setText(editor.defaultAbbr);
    }
}
