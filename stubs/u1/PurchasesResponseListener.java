// Stand-in for Google Play Billing's PurchasesResponseListener (the billing service is not
// rebuilt): the answer to a purchase query (PurchaseHandler).
package u1;

import java.util.List;

public interface PurchasesResponseListener {
    void handlePurchases(BillingResult billingResult, List list);
}
