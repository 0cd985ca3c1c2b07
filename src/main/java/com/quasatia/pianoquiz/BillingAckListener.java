/*
 * Turns the result of acknowledging a purchase found by BillingManager.e into a verified or failed
 * purchase report on the manager's callback.
 */
package com.quasatia.pianoquiz;

import java.util.Objects;

public final class BillingAckListener implements u1.b_2 {
    public final BillingManager owner;

    public BillingAckListener(BillingManager owner) {
        this.owner = owner;
    }

    @Override
    public final void a(u1.BillingResult billingResult) {
        BillingManager owner = this.owner;
        Objects.requireNonNull(owner);
        // Any nonzero code counts as failure, and no message is passed either way.
        if (billingResult.a != 0) {
            owner.callback.onPurchaseResult(false, null);
        } else {
            owner.callback.onPurchaseResult(true, null);
        }
    }
}
