// Stand-in for Google Play Billing's PurchasesUpdatedListener (the billing service is not rebuilt).
package u1;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface f_2 {
    void e(BillingResult billingResult, List<Purchase> purchases);
}
