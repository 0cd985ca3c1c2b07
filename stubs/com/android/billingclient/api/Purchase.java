// Stand-in for Google Play Billing's Purchase (the billing service is not rebuilt): one purchase as
// Play reports it, JSON text and its signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    /** The JSON text that the signature signs */
    public final String a;
    /** Base64 signature of a */
    public final String b;
    public final JSONObject c;

    public Purchase(String json, String signature) throws JSONException {
        this.a = json;
        this.b = signature;
        this.c = new JSONObject(json);
    }

    /** Purchase token */
    public String a() {
        return c.optString("purchaseToken");
    }
}
