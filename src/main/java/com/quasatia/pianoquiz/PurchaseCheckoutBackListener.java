/*
 * Closes the purchase screen through exitActivity when the checkout's back control is clicked.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public class PurchaseCheckoutBackListener implements View.OnClickListener {
    public final xActivityPurchase purchase;

    public PurchaseCheckoutBackListener(xActivityPurchase parentActivity) {
        purchase = parentActivity;
    }

    @Override
    public void onClick(View v) {
        purchase.exitActivity();
    }
}
