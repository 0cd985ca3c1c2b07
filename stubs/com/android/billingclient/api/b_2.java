// Stand-in for Google Play Billing's client (the billing service is not rebuilt). It answers as a
// device where nothing was ever bought: setup OK, the purchase query OK with no purchase, the
// product query "billing unavailable" (3), the buy flow "billing unavailable" (3). Only a test may
// put purchases in ownedPurchases, which the purchase query then answers with. The fields are the
// plain data that BillingManager.disconnect and BuyFlowCallbackHandler read and clear.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class b_2 extends a_2 {
    /** What the purchase query answers with; empty unless a test fills it */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    /** Connection state: 0 disconnected, 2 connected, 3 closed */
    public int a = 0;
    /** Library version sent with a buy flow */
    public String b;
    /** Main-thread handler */
    public Handler c;
    /** Receiver of purchase updates */
    public u1.PurchasesUpdatedReceiver d;
    public Context e;
    /** The bound Play service: none in the stand-in */
    public Object f = null;
    public u1.k_2 g = null;
    /** Features of the client: subscriptions, extra buy parameters, billing extras */
    public boolean h = true, j = true, k = true;
    /** Features of the client: offer tokens, package-bound buy flow, several items in one buy */
    public boolean m = true, n = true, o = true;
    /** Pending purchases enabled */
    public boolean p;
    public ExecutorService q = null;

    public b_2(String version, boolean enablePendingPurchases, Context context, u1.f_2 listener) {
        this.b = version;
        this.p = enablePendingPurchases;
        this.e = context.getApplicationContext();
        this.c = new Handler(Looper.getMainLooper());
        this.d = new u1.PurchasesUpdatedReceiver(listener);
    }

    @Override
    public void a(u1.a_2 params, u1.b_2 listener) {
        listener.a(b() ? u1.l_2.k : u1.l_2.l);
    }

    @Override
    public boolean b() {
        return a == 2;
    }

    /** Setup succeeds at once; the listener hears it on the main thread */
    @Override
    public void c(u1.c_2 listener) {
        a = 2;
        g = new u1.k_2(listener);
        final u1.k_2 connection = g;
        c.post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(null, null);
            }
        });
    }

    public Handler d() {
        return c;
    }

    /** Hands a failed buy flow's result to the purchase-update listener, with no purchase */
    public void e(u1.BillingResult billingResult) {
        u1.f_2 listener = d.listener;
        if (listener != null) {
            listener.e(billingResult, null);
        }
    }

    /** Result of a call that could not be sent */
    public u1.BillingResult f() {
        return a == 2 ? u1.l_2.m : u1.l_2.l;
    }

    /**
     * Runs a call to Play. There is no service to wait for, so it runs at once and can never time
     * out; onTimeout and handler are not needed. A null return would mean "not sent".
     */
    public <T> Future<T> g(Callable<T> call, long timeoutMillis, Runnable onTimeout, Handler handler) {
        FutureTask<T> task = new FutureTask<>(call);
        task.run();
        return task;
    }
}
