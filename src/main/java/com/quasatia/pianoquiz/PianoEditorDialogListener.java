package com.quasatia.pianoquiz;

import android.content.DialogInterface;

public class PianoEditorDialogListener implements DialogInterface.OnClickListener {
    public PianoEditorDialogListener(xActivityPianoEditor pianoEditor) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
