/*
 * Closes the entity editor without saving when its cancel control is clicked, by calling the
 * editor's closeEditor method.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class EntityEditorCancelListener implements View.OnClickListener {

    public final xActivityDefaultEntityEditor editor;

    public EntityEditorCancelListener(final xActivityDefaultEntityEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final void onClick(View view) {
        this.editor.closeEditor();
    }
}
