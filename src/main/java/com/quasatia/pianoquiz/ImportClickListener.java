package com.quasatia.pianoquiz;

import android.content.Intent;
import android.view.View;

/**
 * Opens the system document picker for a text file; the editor's onActivityResult reads the
 * chosen file.
 */
public class ImportClickListener implements View.OnClickListener
{
    public final xActivityPianoEditor editor;

    public ImportClickListener(xActivityPianoEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        editor.startActivityForResult(intent, editor.importRequestCode);
    }
}
