/*
 * Receives the result of the acknowledge call that PurchaseHandler starts during the startup
 * purchase check, and sends a final status to the manager's callback.
 */
package com.quasatia.pianoquiz;

import java.util.Objects;

public final class BillingConsumeListener implements u1.b_2 {
    public final BillingManager.BillingOwner outerListener;

    public BillingConsumeListener(BillingManager.BillingOwner billingOwner) {
        this.outerListener = billingOwner;
    }

    @Override
    public final void a(u1.BillingResult billingResult) {
        BillingManager.BillingOwner billingOwner = this.outerListener;
        Objects.requireNonNull(billingOwner);
        // Code 0 reports status 2, which LauncherBillingCallback treats as the full license; any
        // other code reports status 1.
        if (billingResult.a == 0) {
            billingOwner.manager.callback.onFinished(2, null);
        } else {
            billingOwner.manager.callback.onFinished(1, null);
        }
    }
}
