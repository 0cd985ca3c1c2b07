// Stand-in for Google Play Billing's product query (the billing service is not rebuilt): Play is
// not there, so the answer is always "billing unavailable" (3) with no details.
package u1;

import com.android.billingclient.api.b_2;

import java.util.List;
import java.util.concurrent.Callable;

public class r_2 implements Callable<Void> {
    public final b_2 client;
    public final String skuType;
    public final List<m_2> skus;
    public final g_2 listener;

    public r_2(b_2 client, String skuType, List<m_2> skus, g_2 listener) {
        this.client = client;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() {
        listener.a(l_2.result(3), null);
        return null;
    }
}
