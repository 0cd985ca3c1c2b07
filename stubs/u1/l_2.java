// Stand-in for Google Play Billing's fixed results (the billing service is not rebuilt).
package u1;

public final class l_2 {
    /** Developer error: bad arguments */
    public static final BillingResult f = result(5);
    /** Feature not supported: extra buy-flow parameters */
    public static final BillingResult g = result(-2);
    /** Feature not supported: offer tokens */
    public static final BillingResult h = result(-2);
    /** OK */
    public static final BillingResult k = result(0);
    /** Service disconnected */
    public static final BillingResult l = result(-1);
    /** Service timeout */
    public static final BillingResult m = result(-3);
    /** Feature not supported: subscriptions */
    public static final BillingResult n = result(-2);
    /** Feature not supported: several items in one purchase */
    public static final BillingResult o = result(-2);

    static BillingResult result(int code) {
        BillingResult result = new BillingResult();
        result.a = code;
        return result;
    }
}
