/*
 * Dialog button listener that does nothing on click; the editor passed to the constructor is not
 * stored.
 */
package com.quasatia.pianoquiz;

import android.content.DialogInterface;

public class EntityEditorAlertOkListener implements DialogInterface.OnClickListener {
    public EntityEditorAlertOkListener(xActivityDefaultEntityEditor editor) {}

    // Nothing to do
    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
