/*
 * Hands each click straight to the editor's exitEditor, with no check or confirmation of its own.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PianoEditorCancelListener implements View.OnClickListener
{
    public final xActivityPianoEditor editor;

    public PianoEditorCancelListener(xActivityPianoEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onClick(View v)
    {
        editor.exitEditor();
    }
}
