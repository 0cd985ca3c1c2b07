// Stand-in for Google Play Billing's BillingResult (the billing service is not rebuilt): the
// response code of one answer (0 OK, 3 billing unavailable, 7 item already owned, ...).
package u1;

public class BillingResult {
    public int a;
}
