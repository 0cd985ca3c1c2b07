// Stand-in for Google Play Billing's SkuDetailsResponseListener (the billing service is not
// rebuilt).
package u1;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface g_2 {
    void a(BillingResult billingResult, List<SkuDetails> detailsList);
}
