// Stand-in for Google Play Billing's BillingFlowParams (the billing service is not rebuilt): the
// parameters of one buy flow, as xActivityPurchase fills them and BuyFlowCallbackHandler reads them.
package u1;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class BillingFlowParams {
    public boolean a;
    public String b;
    public String c;
    public String d;
    public int e;
    public ArrayList<SkuDetails> f;
    public boolean g;
}
