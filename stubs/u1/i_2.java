// Stand-in for Google Play Billing's timeout of a purchase query (the billing service is not
// rebuilt): answers the query with "service timeout" and no purchase.
package u1;

public class i_2 implements Runnable {
    public final PurchasesResponseListener listener;

    public i_2(PurchasesResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.handlePurchases(l_2.m, h3.n_2.g);
    }
}
