// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (the billing service is
// not rebuilt).
package u1;

public interface b_2 {
    void a(BillingResult billingResult);
}
