/*
 * Runs the full-version purchase screen. The first onStart reads the lesson id, registers four
 * pages (spinner, alert, checkout and success) and opens a billing connection whose callbacks
 * decide which page is shown. A details reply with exactly one full-version item fills in the
 * price and reveals checkout. Tapping the purchase button builds a fresh BillingManager and starts
 * the buy flow. Every billing callback except onFinished first disconnects the helper and then
 * either shows an alert or stores the outcome in purchaseResultFlag, which onResume turns into the
 * success or alert page.
 */
package com.quasatia.pianoquiz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import u1.BillingFlowParams;
import u1.BillingResult;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class xActivityPurchase extends AppBaseActivity implements BillingManager.BillingCallback, View.OnClickListener {
    /**
     * Goes with the throwing serialization hooks further down.
     */
    private static final ObjectStreamField[] serialPersistentFields = null;

    /**
     * Set only at the end of the first onStart. While it is false, onClick and the billing
     * callbacks throw and exitActivity does nothing.
     */
    public boolean initialized = false;

    /**
     * Always this same instance; onStatus calls setLicenseValidFlag through it.
     */
    public xActivityPurchase self;

    /**
     * Replaced by a new BillingManager on each first start and on each purchase click, and the
     * callbacks disconnect whichever helper is current.
     */
    public BillingManager billingHelper = null;

    /**
     * The single full-version product from the last usable details reply. It is null until that
     * reply arrives and is cleared again on first start or when the reply is rejected. onClick
     * refuses to buy without it.
     */
    public SkuDetails skuDetails = null;

    /**
     * Read from the intent extra lesson_id and used by exitActivity to pick the way out.
     */
    public String lessonId = null;
    /**
     * Maps each page name to its container. It is filled once in onStart, and showPage hides every
     * entry before showing one.
     */
    public HashMap<String, View> pageViews = new HashMap<>();
    /**
     * Records the last page shown with setAsCurrentPage true, so onResume can bring it back after
     * briefly showing the spinner.
     */
    public String currentPage = null;

    public TextView productPriceView = null;
    public Button makePurchaseButton = null;
    public View restorePurchaseLink = null;
    public Button completeButton = null;
    public TextView alertTitleView = null;
    public TextView alertInfoView = null;
    public TextView purchaseCompleteView = null;
    public TextView purchaseCompleteInfoView = null;

    /**
     * Nothing clears it after onResume acts on it, so each later resume repeats the same outcome.
     * Any value other than -1, 1 or 2 makes onResume throw.
     */
    public int purchaseResultFlag = -1; // -1 = no result yet, show current page, 1 = purchase completed, 2 = purchase not made, show alert page

    /**
     * Lets onStart run its setup and connection only once. onCreate clears it and onRestart sets
     * it before the next onStart.
     */
    public boolean created = false;

    public xActivityPurchase() {

        this.self = this;
    }

    /**
     * Only inflates the layout; view lookups wait until onStart.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize
        this.created = false;

        // setup view
        setContentView(R.layout.activity_purchase);

    }

    /**
     * Hides every registered page with INVISIBLE, which keeps its layout space, then shows the
     * named one. An unknown name leaves all pages hidden and currentPage unchanged. With
     * setAsCurrentPage false, for example in onResume, the spinner shows while currentPage still
     * names the page to restore.
     */
    public final void showPage(String pageName, boolean setAsCurrentPage) {

        for (HashMap.Entry<String, View> entry : this.pageViews.entrySet()) {
            View view = entry.getValue();
            view.setVisibility(View.INVISIBLE);
        }

        View view = this.pageViews.get(pageName);
        if (view != null) {

            if (setAsCurrentPage) {
                this.currentPage = pageName;
            }

            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts only to the make-purchase button and throws if the product details are missing or are
     * not the full-version item.
     */
    @Override
    public final void onClick(View v) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }

        if (v.getId() == R.id.buttonMakePurchase) {
            this.showPage("spinner", true);
            SkuDetails skuDetails = this.skuDetails;
            if (skuDetails != null && BillingManager.isFullVersionSku(skuDetails)) {
                // Cleared so the result of an earlier attempt is not shown again on the next
                // resume.
                this.purchaseResultFlag = -1;
                // Each attempt gets its own helper, built with the application's key bytes and
                // this activity as the callback.
                BillingManager billingHelper = new BillingManager(this, getApplicationContext().getKeyBytes(), this);
                this.billingHelper = billingHelper;
                response2(billingHelper, this.skuDetails);

            } else {
                throw new RuntimeException("Invalid SKU details");
            }
        }
    }

    /**
     * Runs its setup only on the first start of this instance, because created is set before later
     * starts.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (this.created) {
            return;
        }

        // apply parameters
        Intent params = this.getIntent();
        // The activity can be started without a lesson, in which case lessonId stays null.
        if (params != null) {
            this.lessonId = params.getStringExtra("lesson_id");
        }

        // get views
        {
            // These four names are the only ones showPage can reveal on this screen.
            this.pageViews.put("spinner", this.findViewById(R.id.spinnerContainer));
            this.pageViews.put("alert", this.findViewById(R.id.alertPageContainer));
            this.pageViews.put("checkout", this.findViewById(R.id.productCheckoutContainer));
            this.pageViews.put("success", this.findViewById(R.id.purchaseCompleteContainer));

            TextView productTitleView = (TextView)this.findViewById(R.id.textViewProductTitle);
            TextView productInfoView = (TextView)this.findViewById(R.id.textViewProductInfo);
            this.productPriceView = (TextView)this.findViewById(R.id.textViewProductPrice);
            this.makePurchaseButton = (Button)this.findViewById(R.id.buttonMakePurchase);
            this.restorePurchaseLink = this.findViewById(R.id.linkRestoreMyPurchase);
            this.completeButton = (Button)this.findViewById(R.id.buttonComplete);

            this.alertTitleView = (TextView)this.findViewById(R.id.textViewAlertTitle);
            this.alertInfoView = (TextView)this.findViewById(R.id.textViewAlertInfo);

            this.purchaseCompleteView = (TextView)this.findViewById(R.id.textViewPurchaseComplete);
            this.purchaseCompleteInfoView = (TextView)this.findViewById(R.id.textViewPurchaseCompleteInfo);

            this.completeButton.setText(this.getString(R.string.purchase_activity_done));

            // This activity handles the purchase button itself. The restore link, done button and
            // both back links each get their own listener, which holds this activity.
            this.makePurchaseButton.setOnClickListener(this);
            this.restorePurchaseLink.setOnClickListener(new PurchaseRestoreLinkListener(this));
            this.completeButton.setOnClickListener(new PurchaseDoneListener(this));
            this.findViewById(R.id.textLinkBack1).setOnClickListener(new PurchaseCheckoutBackListener(this));
            this.findViewById(R.id.textLinkBack2).setOnClickListener(new PurchaseAlertBackListener(this));

            // show initial page
            this.showPage("spinner", true);
        }

        // initialized
        this.created = true;
        // Set before the connection starts so callbacks arising from it pass their initialized
        // checks.
        this.initialized = true;

        // start connecting to billing service
        BillingManager billingHelper = new BillingManager(this, app.getKeyBytes(), this);
        this.billingHelper = billingHelper;
        // Cleared so no purchase can start until a new details reply has been accepted.
        this.skuDetails = null;
        response(billingHelper);
    }

    // creates the billing client with this activity as context and starts the connection
    private void response(BillingManager billingHelper) {
        // Throws unless the helper reports itself connected.
        if (!billingHelper.connected) {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }

        // The client is stored on the helper and built with this activity as its context.
        billingHelper.billingClient = new com.android.billingclient.api.b_2(null, true, this, billingHelper);
        billingHelper.billingClient.c(new BillingCallbackHandler(billingHelper));
    }

    // creates the billing client and launches the purchase flow for the given SKU
    private static void response2(BillingManager billingHelper, SkuDetails skuDetails) {
        // Same precondition as response.
        if (!billingHelper.connected) {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }
        if (skuDetails != null && BillingManager.isFullVersionSku(skuDetails)) {
            // Uses the helper's own context rather than an activity, and rejects a null one.
            Context context = billingHelper.context;
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }

            billingHelper.billingClient = new com.android.billingclient.api.b_2(null, true, context, billingHelper);

            // The list always holds exactly the one checked item, so the size-greater-than-one
            // block below is not entered here.
            ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
            skuDetailsList.add(skuDetails);
            if (skuDetailsList.isEmpty()) {
                throw new IllegalArgumentException("SkuDetails must be provided.");
            }
            int skuCount = skuDetailsList.size();

            for(int index = 0; index < skuCount; ++index) {
                if (skuDetailsList.get(index) == null) {
                    throw new IllegalArgumentException("SKU cannot be null.");
                }
            }

            // For lists of two or more, every item must share the first item's type and c() value
            // unless either side's type is play_pass_subs.
            if (skuDetailsList.size() > 1) {
                SkuDetails skuDetails2 = skuDetailsList.get(0);
                String skuType = skuDetails2.getType();
                skuCount = skuDetailsList.size();

                for (int index = 0; index < skuCount; ++index) {
                    SkuDetails otherSku = skuDetailsList.get(index);
                    if (!skuType.equals("play_pass_subs") && !otherSku.getType().equals("play_pass_subs") && !skuType.equals(otherSku.getType())) {
                        throw new IllegalArgumentException("SKUs should have the same type.");
                    }
                }

                String packageName = skuDetails2.c();
                skuCount = skuDetailsList.size();

                for(int index = 0; index < skuCount; ++index) {
                    SkuDetails otherSku = skuDetailsList.get(index);
                    if (!skuType.equals("play_pass_subs") && !otherSku.getType().equals("play_pass_subs") && !packageName.equals(otherSku.c())) {
                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                    }
                }
            }

            BillingFlowParams flowParams = new BillingFlowParams();
            flowParams.f = skuDetailsList;
            // True when the first item's c() string is non-empty; the remaining fields are cleared
            // to null, zero or false.
            flowParams.a = !skuDetailsList.get(0).c().isEmpty();
            flowParams.c = null;
            flowParams.b = null;
            flowParams.d = null;
            flowParams.e = 0;
            flowParams.g = false;
            billingHelper.billingClient.c(new BuyFlowCallbackHandler(billingHelper, flowParams));
        } else {
            throw new RuntimeException("Invalid SKU details");
        }
    }

    /**
     * Disconnects and reports a connection error on the alert page.
     */
    @Override
    public final void onCancelled() {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }

        this.billingHelper.disconnect();
        this.showAlert(this.getString(R.string.purchase_activity_connection_error), this.getString(R.string.purchase_activity_connection_error_info));
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public final void onFinished(int resultCode, String message) {

    }

    /**
     * Disconnects first, then branches on the result's field a. The values 3, 5, 6, -2 and 4 each
     * pick their own alert texts. Only 0 can lead to checkout, and only when exactly one item came
     * back and it is the full version. For example, a == 0 with two items shows the
     * invalid-response alert. Any other value leaves the spinner up with no message.
     */
    @Override
    public final void onSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }

        this.billingHelper.disconnect();
        if (billingResult.a == 3) {
            this.showAlert(this.getString(R.string.purchase_activity_billing_unavailable), this.getString(R.string.purchase_activity_billing_unavailable_info));

        } else if (billingResult.a == 5) {
            this.showAlert(this.getString(R.string.purchase_activity_developer_error), this.getString(R.string.purchase_activity_developer_error_info));

        } else if (billingResult.a == 6) {
            this.showAlert(this.getString(R.string.purchase_activity_error), this.getString(R.string.purchase_activity_error_info));

        } else if (billingResult.a == -2) {
            this.showAlert(this.getString(R.string.purchase_activity_purchase_not_supported), this.getString(R.string.purchase_activity_purchase_not_supported_info));

        } else if (billingResult.a == 4) {
            this.showAlert(this.getString(R.string.purchase_activity_item_unavailable), this.getString(R.string.purchase_activity_item_unavailable_info));

        } else if (billingResult.a == 0) {
            if (skuDetailsList != null && skuDetailsList.size() == 1) {
                this.skuDetails = skuDetailsList.get(0);
                if (BillingManager.isFullVersionSku(this.skuDetails)) {
                    // The text stored under the key price is shown as it is, with no formatting.
                    String priceStr = this.skuDetails.b.optString("price");
                    this.productPriceView.setText(priceStr);
                    this.showPage("checkout", true);
                } else {
                    this.showAlert(this.getString(R.string.purchase_activity_invalid_sku_details_response), this.getString(R.string.purchase_activity_invalid_sku_details_response_info));
                    // Cleared so the purchase button cannot use a rejected item.
                    this.skuDetails = null;
                }
            } else {
                this.showAlert(this.getString(R.string.purchase_activity_invalid_sku_details_response), this.getString(R.string.purchase_activity_invalid_sku_details_response_info));
            }
        }
    }

    /**
     * With an empty accountId, only the flag is set, to 1 if purchaseMade and 2 otherwise, and the
     * spinner stays until onResume shows the outcome. A non-empty accountId is shown as the
     * alert's info text under the purchase-not-made title.
     */
    @Override
    public final void onPurchaseResult(boolean purchaseMade, String accountId) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }

        this.billingHelper.disconnect();
        this.showPage("spinner", true);
        if (TextUtils.isEmpty(accountId)) {
            int flagValue = 2;
            if (purchaseMade) {
                flagValue = 1;
            }

            this.purchaseResultFlag = flagValue;
        } else {
            this.showAlert(this.getString(R.string.purchase_activity_purchase_not_made), accountId);
        }
    }

    /**
     * Status 7 takes the success path straight away: full license, flag 1, the already-owned texts
     * and the success page. Any other code shows the launch-failure alert with the code appended,
     * for example " (result code: 3)".
     */
    @Override
    public final void onStatus(int statusCode) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }

        this.billingHelper.disconnect();
        if (statusCode == 7) {
            this.getApplicationContext().setLicenseType("full");
            this.self.setLicenseValidFlag(true);
            this.purchaseResultFlag = 1;
            this.purchaseCompleteView.setText(R.string.purchase_activity_already_owned);
            this.purchaseCompleteInfoView.setText(R.string.purchase_activity_already_owned_info);
            this.showPage("success", true);

        } else {
            this.showAlert(this.getString(R.string.purchase_activity_unable_to_launch_purchase_flow), this.getString(R.string.purchase_activity_unable_to_launch_purchase_flow_info) + " (result code: " + statusCode + ")");
        }
    }

    /**
     * This hook and the three that follow all throw, and clone throws too, so these paths can
     * neither copy nor restore an instance.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    /**
     * Before initialization it does nothing. With a lesson id it opens that lesson's home with the
     * slide-bottom-out animation; otherwise it finishes with slide-right-out.
     */
    public final void exitActivity() {
        if (!this.initialized) {
            return;
        }

        if (!TextUtils.isEmpty(this.lessonId)) {
            this.openLessonHomeWithAnim(this.lessonId, 0, R.anim.activity_slide_bottom_out);
        } else {
            this.finish();
            this.overridePendingTransition(0, R.anim.activity_slide_right_out);
        }
    }

    /**
     * Needs the alert views looked up in onStart, and makes the alert the current page so onResume
     * restores it.
     */
    public final void showAlert(String title, String info) {
        this.alertTitleView.setText(title);
        this.alertInfoView.setText(info);
        this.showPage("alert", true);
    }

    /**
     * Skips the default handling: it disconnects any helper and leaves through exitActivity, so
     * before initialization back has no effect.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public final void onBackPressed() {
        if (this.billingHelper != null) {
            this.billingHelper.disconnect();
        }

        this.exitActivity();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * Setting created before super means the onStart that follows skips setup and does not open a
     * second billing connection.
     */
    @Override
    public final void onRestart() {
        this.created = true;
        super.onRestart();
    }

    /**
     * Shows the spinner without changing currentPage, then picks the page. Flag 1 grants the full
     * license and shows success with the purchase-complete texts. Flag 2 clears the valid flag and
     * shows the not-made alert. Flag -1 restores currentPage, or leaves the spinner if there is
     * none.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.showPage("spinner", false);
        String flagPage;

        int purchaseResultFlag = this.purchaseResultFlag;
        if (purchaseResultFlag != -1) {
            if (purchaseResultFlag == 1) {
                this.getApplicationContext().setLicenseType("full");
                this.setLicenseValidFlag(true);
                this.purchaseCompleteView.setText(R.string.purchase_activity_purchase_complete);
                this.purchaseCompleteInfoView.setText(R.string.purchase_activity_purchase_complete_info);
                flagPage = "success";

            } else if (purchaseResultFlag == 2) {
                this.setLicenseValidFlag(false);
                this.showAlert(this.getString(R.string.purchase_activity_purchase_not_made), this.getString(R.string.purchase_activity_purchase_not_made_info));
                return;

            } else {
                throw new RuntimeException("Invalid purchase result flag value");
            }
        } else if (!TextUtils.isEmpty(this.currentPage)) {
            flagPage = this.currentPage;

        } else {
            return;
        }

        this.showPage(flagPage, true);
    }
}
