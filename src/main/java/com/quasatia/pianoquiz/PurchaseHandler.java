/*
 * Handles the startup purchase query. It checks the result code, looks for a verified full-version
 * purchase through BillingManager.findValidPurchase, acknowledges it if needed and sends a final
 * status to the manager's callback. BillingOwner creates it once the billing client is set up.
 */
package com.quasatia.pianoquiz;

import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.Objects;

public final class PurchaseHandler implements u1.PurchasesResponseListener {
    public final BillingManager.BillingOwner outerListener;
    public final u1.BillingResult responseResult;

    /**
     * Status 1 means a failed query, 2 a verified and acknowledged purchase, and 3 no valid
     * purchase or one in state 4; an unacknowledged purchase leaves the status to
     * BillingConsumeListener.
     */
    public final void handlePurchases(u1.BillingResult result, List list) {
        int purchased = 0;
        BillingManager.BillingOwner billingOwner = outerListener;
        u1.BillingResult billingResult = result;
        Objects.requireNonNull(billingOwner);
        if (billingResult.a != 0) {
            billingOwner.manager.connected = false;
            billingOwner.manager.callback.onFinished(1, "Invalid billing response code");
            return;
        }
        Purchase purchase = billingOwner.manager.findValidPurchase(list);
        if (purchase != null) {
            // A missing purchaseState defaults to 1; only state 4 falls through to status 3.
            if (purchase.c.optInt("purchaseState", 1) != 4) {
                purchased = 1;
            }
            if (purchased == 1) {
                if (!purchase.c.optBoolean("acknowledged", true)) {
                    String token = purchase.a();
                    // Exceptions here, including the public key error from findValidPurchase, are
                    // not caught and reach the caller.
                    if (token == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    } else {
                        u1.a_2 params = new u1.a_2();
                        params.a = token;
                        billingOwner.manager.billingClient.a(params, new BillingConsumeListener(billingOwner));
                        return;
                    }
                } else {
                    billingOwner.manager.callback.onFinished(2, null);
                    return;
                }
            }
        }
        billingOwner.manager.callback.onFinished(3, null);
    }

    public PurchaseHandler(BillingManager.BillingOwner billingOwner, u1.BillingResult billingResult) {
        this.outerListener = billingOwner;
        this.responseResult = billingResult;
    }
}
