// Stand-in for Google Play Billing's empty purchase list (the billing service is not rebuilt).
package h3;

import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.List;

public final class n_2 {
    public static final List<Purchase> g = Collections.emptyList();
}
