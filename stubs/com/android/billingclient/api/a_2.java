// Stand-in for Google Play Billing's BillingClient (the billing service is not rebuilt).
package com.android.billingclient.api;

public abstract class a_2 {
    /** Acknowledges a purchase */
    public abstract void a(u1.a_2 params, u1.b_2 listener);

    /** Whether the client is connected */
    public abstract boolean b();

    /** Starts the connection; the listener hears the setup result */
    public abstract void c(u1.c_2 listener);
}
