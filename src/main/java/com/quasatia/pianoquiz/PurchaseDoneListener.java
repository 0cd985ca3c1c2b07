/*
 * Closes the purchase screen through exitActivity when the done control is clicked.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PurchaseDoneListener implements View.OnClickListener {
    public final xActivityPurchase purchase;

    public PurchaseDoneListener(xActivityPurchase parentActivity) {
        purchase = parentActivity;
    }

    @Override
    public void onClick(View v) {
        purchase.exitActivity();
    }
}
