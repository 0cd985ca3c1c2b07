/*
 * Opens purchase restore for the activity's lessonId, then finishes the purchase activity so back
 * navigation does not return to it.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PurchaseRestoreLinkListener implements View.OnClickListener {
    public final xActivityPurchase purchase;

    public PurchaseRestoreLinkListener(xActivityPurchase parentActivity) {
        purchase = parentActivity;
    }

    @Override
    public void onClick(View v) {
        purchase.openPurchaseRestore(purchase.lessonId);
        purchase.finish();
    }
}
