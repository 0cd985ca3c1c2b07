// Stand-in for Google Play Billing's BillingClientStateListener (the billing service is not
// rebuilt): a(result) when setup finished, b() when the service disconnected.
package u1;

public interface c_2 {
    void a(BillingResult billingResult);

    void b();
}
