/*
 * Dialog button handler with no behaviour: the editor argument is discarded and a click runs no
 * code.
 */
package com.quasatia.pianoquiz;

import android.content.DialogInterface;

public class PianoEditorExportOkListener implements DialogInterface.OnClickListener {
    public PianoEditorExportOkListener(xActivityPianoEditor pianoEditor) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
