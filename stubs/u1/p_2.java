// Stand-in for Google Play Billing's timeout of a product query (the billing service is not
// rebuilt): answers the query with "service timeout" and no details.
package u1;

public class p_2 implements Runnable {
    public final g_2 listener;

    public p_2(g_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(l_2.m, null);
    }
}
