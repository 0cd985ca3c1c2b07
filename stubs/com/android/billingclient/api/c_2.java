// Stand-in for Google Play Billing's purchase query (the billing service is not rebuilt): answers
// OK with the purchases a test put in b_2.ownedPurchases, none otherwise.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class c_2 implements Callable<Void> {
    public final b_2 client;
    public final String skuType;
    public final u1.PurchasesResponseListener listener;

    public c_2(b_2 client, String skuType, u1.PurchasesResponseListener listener) {
        this.client = client;
        this.skuType = skuType;
        this.listener = listener;
    }

    @Override
    public Void call() {
        listener.handlePurchases(u1.l_2.k, new ArrayList<>(b_2.ownedPurchases));
        return null;
    }
}
