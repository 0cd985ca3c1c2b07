/*
 * On click, calls the editor's resetScheduler first and then openAboutActivity with the
 * "piano_editor" key.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PianoEditorGuideListener implements View.OnClickListener
{
    public final xActivityPianoEditor editor;

    public PianoEditorGuideListener(xActivityPianoEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onClick(View v)
    {
        editor.resetScheduler();

        editor.openAboutActivity("piano_editor");
    }
}
