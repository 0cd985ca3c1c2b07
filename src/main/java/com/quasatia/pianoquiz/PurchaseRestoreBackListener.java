package com.quasatia.pianoquiz;

import android.view.View;

/**
 * A click only calls exitActivity on the restore activity.
 */
public class PurchaseRestoreBackListener implements View.OnClickListener {
    public final xActivityPurchaseRestore restore;

    public PurchaseRestoreBackListener(xActivityPurchaseRestore parentActivity) {
        restore = parentActivity;
    }

    @Override
    public void onClick(View v) {
        restore.exitActivity();
    }
}
