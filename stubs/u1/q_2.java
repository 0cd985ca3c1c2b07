// Stand-in for Google Play Billing's buy-intent request (the billing service is not rebuilt): Play
// is not there, so the answer is always "billing unavailable" (3) and no buy intent.
package u1;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;

import java.util.concurrent.Callable;

public class q_2 implements Callable<Bundle> {
    public final b_2 client;
    public final SkuDetails skuDetails;
    public final String skuType;

    public q_2(b_2 client, SkuDetails skuDetails, String skuType) {
        this.client = client;
        this.skuDetails = skuDetails;
        this.skuType = skuType;
    }

    @Override
    public Bundle call() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 3);
        return answer;
    }
}
