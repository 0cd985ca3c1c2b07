// Stand-in for Google Play Billing's AcknowledgePurchaseParams (the billing service is not rebuilt).
package u1;

public class a_2 {
    /** Purchase token */
    public String a;
}
