// Stand-in for Google Play Billing's SkuDetails (the billing service is not rebuilt): one product
// as Play describes it in JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    /** The JSON text */
    public final String a;
    public final JSONObject b;

    public SkuDetails(String json) throws JSONException {
        this.a = json;
        this.b = new JSONObject(json);
    }

    /** Product id */
    public String a() {
        return b.optString("productId");
    }

    /** Product type ("inapp", "subs") */
    public String getType() {
        return b.optString("type");
    }

    /** Package name of the product */
    public String c() {
        return b.optString("packageName");
    }
}
