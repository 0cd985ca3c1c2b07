/*
 * Wraps the billing client to check whether the full-version item is owned with a signature that
 * verifies against the app's RSA public key. connect builds the client and starts its connection.
 * BillingOwner gets the setup result and queries in-app purchases through PurchaseHandler, while e
 * takes a result and purchase list and reports through onPurchaseResult. Both paths use
 * findValidPurchase, acknowledge purchases not yet acknowledged, and report through the
 * BillingCallback given at construction. The connected flag must be true for connect to run, and
 * it is cleared on disconnect or on any setup failure.
 */
package com.quasatia.pianoquiz;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

public final class BillingManager implements u1.f_2 {
    private static final ObjectStreamField[] serialPersistentFields = null;
    /**
     * Base64 text of an X.509-encoded RSA public key, held as UTF-8 bytes; findValidPurchase
     * decodes it again for every purchase it checks.
     */
    public byte[] publicKey;
    public AppBaseActivity activity;
    /**
     * Set by the constructor so connect may run; cleared by disconnect and by setup or query
     * failures, after which connect throws.
     */
    public boolean connected = false;
    public Context context;
    /**
     * Null until connect runs; the acknowledge calls in e and PurchaseHandler use it.
     */
    public com.android.billingclient.api.a_2 billingClient = null;
    public BillingCallback callback;

    /**
     * onFinished statuses used here are 1 for failures, 2 for a verified full purchase and 3 when
     * none is found; onPurchaseResult carries the verified flag and an optional message.
     */
    public interface BillingCallback {
        void onSkuDetails(u1.BillingResult result, List<SkuDetails> detailsList);
        void onFinished(int status, String message);
        void onPurchaseResult(boolean verified, String message);
        void onStatus(int status);
        void onCancelled();
    }

    public static final class BillingOwner implements u1.c_2 {
        public final BillingManager manager;

        BillingOwner(BillingManager manager) {
            this.manager = manager;
        }

        @Override
        public final void a(u1.BillingResult billingResult) {
            // A failed setup marks the manager disconnected and reports status 1.
            if (billingResult.a != 0) {
                manager.connected = false;
                manager.callback.onFinished(1, "Invalid billing response code");
                return;
            }
            com.android.billingclient.api.a_2 client = manager.billingClient;
            // The handler is called either later by the client once the query completes, or
            // directly below when no query is scheduled.
            PurchaseHandler purchaseHandler = new PurchaseHandler(this, billingResult);
            com.android.billingclient.api.b_2 clientImpl = (com.android.billingclient.api.b_2) client;
            u1.BillingResult result;
            if (!clientImpl.b()) {
                result = u1.l_2.l;
            } else if (TextUtils.isEmpty("inapp")) {
                h3.a_2.f("BillingClient", "Please provide a valid SKU type.");
                result = u1.l_2.f;
            } else if (clientImpl.g(new com.android.billingclient.api.c_2(clientImpl, "inapp", purchaseHandler), 30000L, new u1.i_2(purchaseHandler), clientImpl.d()) != null) {
                return;
            } else {
                result = clientImpl.f();
            }
            // Reached only when no query was scheduled; the handler runs at once with the chosen
            // result.
            purchaseHandler.handlePurchases(result, h3.n_2.g);
        }

        @Override
        public final void b() {
            manager.connected = false;
            manager.callback.onFinished(1, "Invalid billing response code");
        }
    }

    public BillingManager(AppBaseActivity activity, byte[] publicKey, BillingCallback callback) {
        this.activity = activity;
        this.context = activity;
        this.callback = callback;
        this.publicKey = publicKey;
        connected = true;
    }

    @Override
    public final Object clone() throws java.lang.CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    /**
     * Code 0 with a list verifies a purchase; code 7 is reported as success; any other code
     * reports the item-unavailable string as a failure.
     */
    public final void e(u1.BillingResult billingResult, List<Purchase> list) {
        int purchaseState;
        int responseCode = billingResult.a;
        if (responseCode == 0 && list != null) {
            try {
                // When no purchase verifies, this path reports nothing to the callback.
                Purchase purchase = findValidPurchase(list);
                if (purchase != null) {
                    // A missing purchaseState defaults to 1; for example, state 1 continues as
                    // purchased, while state 4 reports a failure.
                    if (purchase.c.optInt("purchaseState", 1) != 4) {
                        purchaseState = 1;
                    } else {
                        purchaseState = 2;
                    }
                    if (purchaseState == 1) {
                        // A missing acknowledged value defaults to true, so only an explicit false
                        // starts an acknowledge call, whose result BillingAckListener reports.
                        if (purchase.c.optBoolean("acknowledged", true)) {
                            this.callback.onPurchaseResult(true, null);
                        } else {
                            String token = purchase.a();
                            if (token == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            } else {
                                u1.a_2 params = new u1.a_2();
                                params.a = token;
                                this.billingClient.a(params, new BillingAckListener(this));
                            }
                        }
                    } else {
                        this.callback.onPurchaseResult(false, null);
                    }
                }
            } catch (Exception ex) {
                // Any exception, including the token error and the public key error from
                // findValidPurchase, ends as a failure carrying its message.
                this.callback.onPurchaseResult(false, ex.getMessage());
            }
        } else if (responseCode == 7) {
            this.callback.onPurchaseResult(true, null);
        } else {
            this.callback.onPurchaseResult(false, this.activity.getString(R.string.purchase_activity_item_unavailable_info));
        }
    }

    /**
     * Each call creates a new client and starts its connection, with BillingOwner handling the
     * outcome.
     */
    public final void connect() {
        if (!connected) {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }
        Context ctx = this.context;
        if (ctx == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        } else {
            this.billingClient = new com.android.billingclient.api.b_2(null, true, ctx, this);
            this.billingClient.c(new BillingOwner(this));
        }
    }

    // Returns the first purchase of the full version whose signature matches the app's public key
    public final Purchase findValidPurchase(List<Purchase> purchases) {
        // Null entries and entries failing any check are skipped, so the result is the first entry
        // passing all checks, or null.
        if (purchases == null) {
            return null;
        }
        for (Purchase purchase : purchases) {
            boolean isValid = false;
            if (purchase != null) {
                ArrayList<String> arrayList = new ArrayList<>();
                // Ids come from the productIds array when present, otherwise from a single
                // productId; a purchase with neither cannot match.
                if (purchase.c.has("productIds")) {
                    JSONArray productIds = purchase.c.optJSONArray("productIds");
                    if (productIds != null) {
                        for (int i = 0; i < productIds.length(); i++) {
                            arrayList.add(productIds.optString(i));
                        }
                    }
                } else if (purchase.c.has("productId")) {
                    arrayList.add(purchase.c.optString("productId"));
                }
                // The full-version id must be listed, and the purchase's packageName must equal
                // this app's package name.
                if (arrayList.contains("com.quasatia.pianoquiz.fullversion") && purchase.c.optString("packageName").equals(this.context.getApplicationContext().getPackageName())) {
                    String originalJson = purchase.a;
                    if (!TextUtils.isEmpty(originalJson)) {
                        String signature = purchase.b;
                        if (!TextUtils.isEmpty(signature)) {
                            byte[] keyBytes = this.publicKey;
                            String encodedKey = new String(keyBytes, StandardCharsets.UTF_8);
                            PublicKey key = null;
                            try {
                                // Any decoding or key-spec failure leaves key null, which throws
                                // below instead of skipping the entry.
                                byte[] decode = Base64.decode(encodedKey, 0);
                                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                                X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(decode);
                                key = keyFactory.generatePublic(x509EncodedKeySpec);
                            } catch (Throwable ignored) {
                            }
                            if (key == null) {
                                throw new RuntimeException("Unable to generate the public key");
                            }
                            byte[] signatureBytes;
                            try {
                                // A signature that is not valid Base64 leaves the purchase
                                // unverified instead of throwing.
                                signatureBytes = Base64.decode(signature, 0);
                            } catch (IllegalArgumentException ignored) {
                                signatureBytes = null;
                            }
                            if (signatureBytes != null) {
                                try {
                                    // Any exception during verification counts as not verified.
                                    Signature verifier = Signature.getInstance("SHA1withRSA");
                                    verifier.initVerify(key);
                                    verifier.update(originalJson.getBytes());
                                    if (verifier.verify(signatureBytes)) {
                                        isValid = true;
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                }
            }
            if (isValid) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * connected is cleared first, so connect throws afterwards even when no client exists;
     * teardown runs only when the client reports ready, and otherwise billingClient is kept.
     */
    public void disconnect() {
        this.connected = false;
        com.android.billingclient.api.a_2 client = this.billingClient;
        if (client != null && client.b()) {
            com.android.billingclient.api.b_2 clientImpl = (com.android.billingclient.api.b_2) this.billingClient;
            Objects.requireNonNull(clientImpl);
            try {
                clientImpl.d.g();
                if (clientImpl.g != null) {
                    u1.k_2 connection = clientImpl.g;
                    synchronized (connection.a) {
                        connection.c = null;
                        connection.b = true;
                    }
                }
                if (clientImpl.g != null && clientImpl.f != null) {
                    h3.a_2.e("BillingClient", "Unbinding from service.");
                    clientImpl.e.unbindService(clientImpl.g);
                    clientImpl.g = null;
                }
                clientImpl.f = null;
                ExecutorService executorService = clientImpl.q;
                if (executorService != null) {
                    executorService.shutdownNow();
                    clientImpl.q = null;
                }
            } catch (Exception e) {
                String text = String.valueOf(e);
                // The capacity adds 48 to the text length, which is exactly the length of the
                // fixed prefix.
                StringBuilder sb = new StringBuilder(text.length() + 48);
                sb.append("There was an exception while ending connection: ");
                sb.append(text);
                h3.a_2.f("BillingClient", sb.toString());
            } finally {
                clientImpl.a = 3;
            }
            this.billingClient = null;
        }
    }

    /**
     * True only for a non-null SKU of type inapp whose a() value equals the full-version product
     * id.
     */
    public static final boolean isFullVersionSku(SkuDetails skuDetails) {
        return skuDetails != null && skuDetails.getType().equals("inapp") && skuDetails.a().equals("com.quasatia.pianoquiz.fullversion");
    }
}
