package com.quasatia.pianoquiz;

import android.view.View;

/**
 * A click only calls exitActivity on the restore activity.
 */
public class PurchaseRestoreDoneListener implements View.OnClickListener {
    public final xActivityPurchaseRestore restore;

    public PurchaseRestoreDoneListener(xActivityPurchaseRestore parentActivity) {
        restore = parentActivity;
    }

    @Override
    public void onClick(View v) {
        restore.exitActivity();
    }
}
