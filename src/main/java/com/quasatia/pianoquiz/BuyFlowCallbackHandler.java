/*
 * Turns a zero code from a() into a purchase launch for a BillingManager owner, using the
 * BillingFlowParams stored at construction; b() or a nonzero code instead clears owner.connected
 * and calls onCancelled. The launch checks the client's flags h, j and o in that order, then packs
 * extras into a Bundle when j is set. It then waits up to 5000 ms on the Future returned by the
 * client's g() and starts ProxyBillingActivity with the returned BUY_INTENT. Each failing step
 * stores a result and passes it to the client's e() before the result's code reaches onStatus.
 */
package com.quasatia.pianoquiz;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * After a zero connection result, builds and launches the purchase flow for purchaseParams; any
 * nonzero response goes to owner.callback.onStatus.
 */
public class BuyFlowCallbackHandler implements u1.c_2
{
    public final BillingManager owner;
    /**
     * Read on each a() call; its list f must hold at least one SkuDetails, and the first entry
     * decides the SKU type and the main item of the purchase.
     */
    public final u1.BillingFlowParams purchaseParams;

    public BuyFlowCallbackHandler(BillingManager owner, u1.BillingFlowParams purchaseParams)
    {
        this.owner = owner;
        this.purchaseParams = purchaseParams;
    }

    @Override
    public void b()
    {
        // Same order as the nonzero-code branch below: the flag is cleared before the callback
        // runs.
        owner.connected = false;

        owner.callback.onCancelled();
    }

    @Override
    public void a(u1.BillingResult billingResult)
    {
        if(billingResult.a != 0)
        {
            owner.connected = false;

            owner.callback.onCancelled();

            return;
        }

        // The cast requires owner.billingClient to be a b_2, otherwise ClassCastException is
        // thrown before any result is reported.
        com.android.billingclient.api.b_2 var_SdkClient = (com.android.billingclient.api.b_2) owner.billingClient;

        AppBaseActivity var_ActivityContext = owner.activity;

        u1.BillingFlowParams var_BillingFlowParams = purchaseParams;

        // +++++++++++++++++++++++++ com.android.billingclient.api.b_2 content +++++++++++++++++++++++++
        int BILLING_RESPONSE_RESULT_OK = 0;

        // When the client's b() is false nothing is built or launched; result l goes to e() and
        // then to the shared report, which calls onStatus only for a nonzero code.
        if(!var_SdkClient.b())
        {
            billingResult = u1.l_2.l;

            var_SdkClient.e(billingResult);
        }
        else
        {
            // A null purchaseParams throws NullPointerException here rather than at the field
            // reads below.
            Objects.requireNonNull(var_BillingFlowParams);

            ArrayList<SkuDetails> extraSkuDetails = new ArrayList<>();

            extraSkuDetails.addAll(var_BillingFlowParams.f);

            // An empty f throws IndexOutOfBoundsException here. The first entry is the main item:
            // its type, and its package name further down, apply to the whole purchase, and only
            // entries from index 1 on become additionalSkus.
            SkuDetails skuDetails = extraSkuDetails.get(0);

            String var_SkuType = skuDetails.getType();

            boolean var_IsSubscriptionUpdate = (var_BillingFlowParams.b != null) || (var_BillingFlowParams.d != null) ||
                    (var_BillingFlowParams.e != 0) || var_BillingFlowParams.a || var_BillingFlowParams.g;

            // The checks run in this order, so a request failing several reports only the first:
            // subscription type without h, then extra values without j, then more than one item
            // without o.
            if(var_SkuType.equals("subs") && !var_SdkClient.h)
            {
                h3.a_2.f("BillingClient", "Current client doesn't support subscriptions.");

                billingResult = u1.l_2.n;

                var_SdkClient.e(billingResult);
            }
            else if(var_IsSubscriptionUpdate && !var_SdkClient.j)
            {
                h3.a_2.f("BillingClient", "Current client doesn't support extra params for buy intent.");

                billingResult = u1.l_2.g;

                var_SdkClient.e(billingResult);
            }
            else if(extraSkuDetails.size() > 1 && !var_SdkClient.o)
            {
                h3.a_2.f("BillingClient", "Current client doesn't support multi-item purchases.");

                billingResult = u1.l_2.o;

                var_SdkClient.e(billingResult);
            }
            else
            {
                // Used only in log lines. Each SkuDetails is appended through its string form,
                // with ", " between items, so three items give "x, y, z" with no trailing
                // separator.
                String var_PurchaseSKUs = "";
                for(int i = 0; i < extraSkuDetails.size(); i++)
                {
                    var_PurchaseSKUs += extraSkuDetails.get(i);

                    if(i < (extraSkuDetails.size() - 1))
                    {
                        var_PurchaseSKUs += ", ";
                    }
                }

                h3.a_2.e("BillingClient", "Constructing buy intent for " + var_PurchaseSKUs + ", item type: " + var_SkuType);

                Future<Bundle> var_FutureCallable;
                // With j set, the purchase goes through u1.u_2 with a Bundle of extras; otherwise
                // u1.q_2 gets only the first item and its type, so additional items are not passed
                // on that path.
                if(var_SdkClient.j)
                {
                    boolean var_ShouldBillingExtrasBeIncluded = var_SdkClient.k;
                    boolean var_HasEnablePendingPurchases = var_SdkClient.p;
                    String var_LibraryVersion = var_SdkClient.b;

                    // +++++++++++++++++++++++++ Extract and pack SKU content +++++++++++++++++++++++++
                    Bundle var_Bundle = new Bundle();
                    // The client's b string is put unconditionally; each later key is added only
                    // when its value is present or its flag is set.
                    var_Bundle.putString("playBillingLibraryVersion", var_LibraryVersion);

                    if(var_BillingFlowParams.e != 0)
                    {
                        var_Bundle.putInt("prorationMode", var_BillingFlowParams.e);
                    }
                    if(!TextUtils.isEmpty(var_BillingFlowParams.b))
                    {
                        var_Bundle.putString("accountId", var_BillingFlowParams.b);
                    }
                    if(!TextUtils.isEmpty(var_BillingFlowParams.d))
                    {
                        var_Bundle.putString("obfuscatedProfileId", var_BillingFlowParams.d);
                    }
                    if(var_BillingFlowParams.g)
                    {
                        var_Bundle.putBoolean("vr", true);
                    }
                    if(!TextUtils.isEmpty(null))
                    {
                        var_Bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList((String) null)));
                    }
                    if(!TextUtils.isEmpty(var_BillingFlowParams.c))
                    {
                        var_Bundle.putString("oldSkuPurchaseToken", var_BillingFlowParams.c);
                    }
                    if(!TextUtils.isEmpty(null))
                    {
                        var_Bundle.putString("oldSkuPurchaseId", null);
                    }
                    if(!TextUtils.isEmpty(null))
                    {
                        var_Bundle.putString("paymentsPurchaseParams", null);
                    }
                    // Needs both the client's k and p flags.
                    if(var_ShouldBillingExtrasBeIncluded && var_HasEnablePendingPurchases)
                    {
                        var_Bundle.putBoolean("enablePendingPurchases", true);
                    }

                    // skuDetailsTokens skips empty values, but the four offer and docid lists
                    // below get one entry per item even when empty, so index i in each of them
                    // matches item i.
                    ArrayList<String> skuDetailsTokens = new ArrayList<>();

                    ArrayList<String> offerIdTokens = new ArrayList<>();
                    ArrayList<String> offerIds = new ArrayList<>();
                    ArrayList<Integer> offerTypes = new ArrayList<>();
                    ArrayList<String> serializedDocids = new ArrayList<>();
                    // Each flag turns true once any item has a non-empty value (nonzero for
                    // offer_type) and decides whether its whole list is sent; for example,
                    // offer_id values "" and "A" send ["", "A"].
                    boolean areOfferIdTokensPresent = false;
                    boolean areOfferIdsPresent = false;
                    boolean areOfferTypesPresent = false;
                    boolean areSerializedDocidsPresent = false;

                    for(int i = 0; i < extraSkuDetails.size(); i++)
                    {
                        SkuDetails skuDetails0 = extraSkuDetails.get(i);

                        // optString returns an empty string for a missing key, so an item without
                        // a token adds nothing to this list.
                        if(!skuDetails0.b.optString("skuDetailsToken").isEmpty())
                        {
                            skuDetailsTokens.add(skuDetails0.b.optString("skuDetailsToken"));
                        }

                        String offerIdToken = "";
                        try
                        {
                            // This value is read from a fresh parse of the string a, not from the
                            // parsed object b; a parse failure leaves it empty.
                            offerIdToken = new JSONObject(skuDetails0.a).optString("offer_id_token");
                        }
                        catch(JSONException ignored)
                        {

                        }
                        String offerId = skuDetails0.b.optString("offer_id");
                        int offerType = skuDetails0.b.optInt("offer_type");
                        String serializedDocid = skuDetails0.b.optString("serializedDocid");
                        offerIdTokens.add(offerIdToken);
                        areOfferIdTokensPresent |= !TextUtils.isEmpty(offerIdToken);
                        offerIds.add(offerId);
                        areOfferIdsPresent |= !TextUtils.isEmpty(offerId);
                        offerTypes.add(offerType);
                        areOfferTypesPresent |= offerType != 0;
                        areSerializedDocidsPresent |= !TextUtils.isEmpty(serializedDocid);
                        serializedDocids.add(serializedDocid);
                    }
                    if(!skuDetailsTokens.isEmpty())
                    {
                        var_Bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }

                    // Offer id tokens need the client's m flag. Without it the purchase stops
                    // here: result h goes through e() and onStatus, and the shared report at the
                    // end is skipped.
                    if(areOfferIdTokensPresent)
                    {
                        if(!var_SdkClient.m)
                        {
                            billingResult = u1.l_2.h;

                            var_SdkClient.e(billingResult);

                            // +++++++++++++++++++++++++ Handling start +++++++++++++++++++++++++
                            int var_ResponseCode = billingResult.a;
                            if(var_ResponseCode != BILLING_RESPONSE_RESULT_OK)
                            {
                                owner.callback.onStatus(var_ResponseCode);
                            }
                            // ------------------------- Handling end -------------------------

                            return;
                        }
                        else
                        {
                            var_Bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                        }
                    }

                    if(areOfferIdsPresent)
                    {
                        var_Bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                    }

                    if(areOfferTypesPresent)
                    {
                        var_Bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                    }

                    boolean areSerializedDocidsPresent0 = false;
                    if(areSerializedDocidsPresent)
                    {
                        var_Bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
                    }
                    // --------------------- Extract and pack SKU content ---------------------

                    String skuPackageName = skuDetails.c();
                    // The package name comes from the first item only; when it is set it also
                    // makes buy method 15 possible below.
                    if(!TextUtils.isEmpty(skuPackageName))
                    {
                        var_Bundle.putString("skuPackageName", skuPackageName);
                        areSerializedDocidsPresent0 = true;
                    }

                    if(!TextUtils.isEmpty(null))
                    {
                        var_Bundle.putString("accountName", null);
                    }
                    // Entries after the first are sent as two lists in the same order, with values
                    // from a() and getType(); three items give two entries in each.
                    if(extraSkuDetails.size() > 1)
                    {
                        ArrayList<String> additionalSkusList = new ArrayList<>(extraSkuDetails.size() - 1);
                        ArrayList<String> additionalSkuTypesList = new ArrayList<>(extraSkuDetails.size() - 1);
                        for(int i = 1; i < extraSkuDetails.size(); i++)
                        {
                            additionalSkusList.add(extraSkuDetails.get(i).a());
                            additionalSkuTypesList.add(extraSkuDetails.get(i).getType());
                        }
                        var_Bundle.putStringArrayList("additionalSkus", additionalSkusList);
                        var_Bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypesList);
                    }

                    // Forwards the PROXY_PACKAGE extra from the activity's own launching Intent,
                    // along with that package's installed version from e's PackageManager; a
                    // package that is not installed is sent as "package not found".
                    if(!TextUtils.isEmpty(var_ActivityContext.getIntent().getStringExtra("PROXY_PACKAGE")))
                    {
                        String stringExtra = var_ActivityContext.getIntent().getStringExtra("PROXY_PACKAGE");
                        var_Bundle.putString("proxyPackage", stringExtra);
                        try
                        {
                            var_Bundle.putString("proxyPackageVersion", var_SdkClient.e.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
                        }
                        catch(PackageManager.NameNotFoundException e)
                        {
                            var_Bundle.putString("proxyPackageVersion", "package not found");
                        }
                    }

                    // The first matching rule wins: 15 when the client's n is set and a package
                    // name was added, else 9 when k is set, else 7 when purchaseParams.g is set,
                    // else 6. For example, n false, k false and g true give 7.
                    int var_buyMethod = 7;

                    if(var_SdkClient.n && areSerializedDocidsPresent0)
                    {
                        var_buyMethod = 15;
                    }
                    else if(var_SdkClient.k)
                    {
                        var_buyMethod = 9;
                    }
                    else if(purchaseParams.g)
                    {
                        var_buyMethod = 7;
                    }
                    else
                    {
                        var_buyMethod = 6;
                    }

                    u1.u_2 callable = new u1.u_2(var_SdkClient, var_buyMethod, skuDetails, var_SkuType, var_BillingFlowParams, var_Bundle);

                    var_FutureCallable = var_SdkClient.g(callable, 5000L, null, var_SdkClient.c);
                }
                else
                {
                    var_FutureCallable = var_SdkClient.g(new u1.q_2(var_SdkClient, skuDetails, var_SkuType), 5000L, null, var_SdkClient.c);
                }
                try
                {
                    // Blocks the calling thread for at most 5000 ms. TimeoutException or
                    // CancellationException takes the time-out branch; any other failure,
                    // including a null Future or an interrupted wait, takes the general one.
                    Bundle var_BuyIntentBundle = var_FutureCallable.get(5000L, TimeUnit.MILLISECONDS);

                    // The int from h3.a_2.a decides the branch: only zero leads to the launch, and
                    // any other value becomes the code of a new result.
                    int var_ResponseCode = h3.a_2.a(var_BuyIntentBundle, "BillingClient");

                    h3.a_2.d(var_BuyIntentBundle, "BillingClient");

                    if(var_ResponseCode != BILLING_RESPONSE_RESULT_OK)
                    {
                        h3.a_2.f("BillingClient", "Unable to buy item, Error response code: " + var_ResponseCode);

                        billingResult = new u1.BillingResult();
                        billingResult.a = var_ResponseCode;

                        var_SdkClient.e(billingResult);
                    }
                    else
                    {
                        // The PendingIntent reaches ProxyBillingActivity as the BUY_INTENT extra
                        // and is started from the owner's activity. The result then becomes k, so
                        // the shared report calls onStatus only if k's code is nonzero.
                        Intent intent = new Intent(var_ActivityContext, ProxyBillingActivity.class);

                        intent.putExtra("BUY_INTENT", (PendingIntent) var_BuyIntentBundle.getParcelable("BUY_INTENT"));

                        var_ActivityContext.startActivity(intent);

                        billingResult = u1.l_2.k;
                    }
                }
                catch(TimeoutException | CancellationException e)
                {
                    h3.a_2.f("BillingClient", "Time out while launching billing flow: ; for sku: " + var_PurchaseSKUs + "; try to reconnect");

                    billingResult = u1.l_2.m;

                    var_SdkClient.e(billingResult);
                }
                catch(Exception e)
                {
                    h3.a_2.f("BillingClient", "Exception while launching billing flow: ; for sku: " + var_PurchaseSKUs + "; try to reconnect");

                    billingResult = u1.l_2.l;

                    var_SdkClient.e(billingResult);
                }
            }
        }
        // ------------------------- com.android.billingclient.api.b_2 content -------------------------

        // +++++++++++++++++++++++++ Handling start +++++++++++++++++++++++++
        int var_ResponseCode = billingResult.a;
        // Every path except the early return above ends here; a nonzero code calls
        // onStatus and zero reports nothing.
        if(var_ResponseCode != BILLING_RESPONSE_RESULT_OK)
        {
            owner.callback.onStatus(var_ResponseCode);
        }
        // ------------------------- Handling end -------------------------
    }
}
