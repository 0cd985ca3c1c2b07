// Stand-in for Google Play Billing's buy-intent request with extra parameters (the billing service
// is not rebuilt): Play is not there, so the answer is always "billing unavailable" (3) and no buy
// intent.
package u1;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;

import java.util.concurrent.Callable;

public class u_2 implements Callable<Bundle> {
    public final b_2 client;
    public final int method;
    public final SkuDetails skuDetails;
    public final String skuType;
    public final BillingFlowParams params;
    public final Bundle extras;

    public u_2(b_2 client, int method, SkuDetails skuDetails, String skuType, BillingFlowParams params, Bundle extras) {
        this.client = client;
        this.method = method;
        this.skuDetails = skuDetails;
        this.skuType = skuType;
        this.params = params;
        this.extras = extras;
    }

    @Override
    public Bundle call() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 3);
        return answer;
    }
}
