/*
 * Handles the results of a product-details request for a BillingManager owner. Calls to b(), and a
 * nonzero code in a(), both clear owner.connected and then call onCancelled. A zero code builds a
 * one-entry SKU list, wraps each entry in u1.m_2, and hands the query, with an inner listener, to
 * the client's g() using a 30000 ms value. The listener forwards the answer to onSkuDetails. When
 * the client's b() is false, or g() returns null, onSkuDetails instead gets a result with a null
 * list.
 */
package com.quasatia.pianoquiz;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * On a zero result in a, queries details for the single in-app SKU
 * "com.quasatia.pianoquiz.fullversion"; every other path reports to owner.callback.
 */
public class BillingCallbackHandler implements u1.c_2
{
    /**
     * Supplies the client, the connected flag and the callback that every path here reports to.
     */
    public final BillingManager owner;

    public BillingCallbackHandler(BillingManager owner)
    {
        this.owner = owner;
    }


    @Override
    public void b()
    {
        // The flag is set before onCancelled, so anything the callback reads from owner already
        // sees connected as false.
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

        ArrayList<String> var_SKUList = new ArrayList<>();
        var_SKUList.add("com.quasatia.pianoquiz.fullversion");

        List<String> var_SKUListCopy = new ArrayList<>(var_SKUList);

        com.android.billingclient.api.a_2 var_BillingClient = owner.billingClient;

        // Listener handed to the SKU details query: passes the answer on to the callback
        class SkuDetailsListener implements u1.g_2 {
            @Override
            public void a(u1.BillingResult result, List<SkuDetails> detailsList) {
                owner.callback.onSkuDetails(result, detailsList);
            }
        }
        SkuDetailsListener var_Listener = new SkuDetailsListener();

        // The cast requires owner.billingClient to be a b_2; any other type throws
        // ClassCastException here.
        com.android.billingclient.api.b_2 var_SdkClient = (com.android.billingclient.api.b_2) var_BillingClient;

        u1.BillingResult var_Result;
        if(!var_SdkClient.b())
        {
            var_Result = u1.l_2.l;
        }
        else if(!TextUtils.isEmpty("inapp"))
        {
            ArrayList<u1.m_2> var_SkuEntries = new ArrayList<>();
            for(String sku : var_SKUListCopy)
            {
                // An empty SKU throws instead of reaching the query; the one fixed SKU above is
                // not empty.
                if(TextUtils.isEmpty(sku))
                {
                    throw new IllegalArgumentException("SKU must be set.");
                }
                var_SkuEntries.add(new u1.m_2(sku));
            }

            // A non-null return from g() leaves the answer to the listener, so the fallback report
            // below is skipped; u1.p_2 receives the same listener.
            if(var_SdkClient.g(new u1.r_2(var_SdkClient, "inapp", var_SkuEntries, var_Listener), 30000L, new u1.p_2(var_Listener), var_SdkClient.d()) != null)
            {
                return;
            }

            var_Result = var_SdkClient.f();
        }
        else
        {
            h3.a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");

            var_Result = u1.l_2.f;
        }

        // Only the fallback paths reach this point, and each reports a null details list.
        owner.callback.onSkuDetails(var_Result, null);
    }
}
