/*
 * Restores an earlier full-version purchase. The first onStart reads the lesson id, registers the
 * spinner, alert and success pages, and calls connect on a new BillingManager. The outcome arrives
 * in onFinished, which disconnects and then either grants the full license and shows success, or
 * sets the license type to trial and shows the restore error. onCancelled shows the connection
 * error; the other three billing callbacks do nothing here.
 */
package com.quasatia.pianoquiz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import u1.BillingResult;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class xActivityPurchaseRestore extends AppBaseActivity implements BillingManager.BillingCallback {
    /**
     * Goes with the throwing serialization hooks below.
     */
    private static final ObjectStreamField[] serialPersistentFields = null;

    /**
     * Set at the end of the first onStart. onCancelled and onFinished throw while it is false, and
     * exitActivity returns early.
     */
    public boolean initialized = false;
    public BillingManager billingHelper = null;

    public String lessonId = null;
    public HashMap<String, View> pageViews = new HashMap<>();
    public String currentPage = null;

    public TextView alertTitleView = null;
    public TextView alertInfoView = null;
    public Button completeButton = null;

    /**
     * Cleared in onCreate and set by the first onStart, so later starts of the same instance skip
     * setup and do not reconnect.
     */
    public boolean created = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize
        this.created = false;

        // setup view
        setContentView(R.layout.activity_restore_purchase);
    }

    /**
     * Hides all registered pages, then shows the named one. An unknown name leaves everything
     * hidden and currentPage as it was.
     */
    public final void showPage(String pageName, boolean setAsCurrentPage) {
        for (Map.Entry<String, View> view : this.pageViews.entrySet()) {
            View view1 = view.getValue();
            view1.setVisibility(View.INVISIBLE);
        }

        View view2 = this.pageViews.get(pageName);
        if (view2 != null) {
            if (setAsCurrentPage) {
                this.currentPage = pageName;
            }

            view2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setup runs once per instance. Nothing in this class sets created before a restart, so the
     * guard relies on the value left by the first start.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (this.created) {
            return;
        }

        // apply parameters
        Intent params = this.getIntent();
        if (params != null) {
            this.lessonId = params.getStringExtra("lesson_id");
        }

        // get views
        {
            // There is no checkout page on this screen.
            this.pageViews.put("spinner", this.findViewById(R.id.spinnerContainer));
            this.pageViews.put("alert", this.findViewById(R.id.alertPageContainer));
            this.pageViews.put("success", this.findViewById(R.id.purchaseCompleteContainer));

            this.alertTitleView = (TextView) this.findViewById(R.id.textViewAlertTitle);
            this.alertInfoView = (TextView) this.findViewById(R.id.textViewAlertInfo);

            this.completeButton = (Button) this.findViewById(R.id.buttonComplete);

            this.completeButton.setText(this.getString(R.string.purchase_activity_done));

            this.completeButton.setOnClickListener(new PurchaseRestoreDoneListener(this));
            this.findViewById(R.id.textLinkBack2).setOnClickListener(new PurchaseRestoreBackListener(this));

            // show initial page
            this.showPage("spinner", true);
        }

        // initialized
        this.created = true;
        this.initialized = true;

        // set view mode
        this.showPage("spinner", true);

        // connect to billing service
        BillingManager billingHelper2 = new BillingManager(this, app.getKeyBytes(), this);
        this.billingHelper = billingHelper2;
        // The result comes back through onFinished or onCancelled.
        billingHelper2.connect();
    }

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
     * Disconnects and shows the connection error alert.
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
     * Only result code 2 counts as a restored purchase. For example, code 0 sets the license type
     * to trial and shows the restore error alert. Throws if called before initialization.
     */
    @Override
    public final void onFinished(int resultCode, String message) {
        if (this.initialized) {
            this.billingHelper.disconnect();
            if (resultCode == 2) {
                this.getApplicationContext().setLicenseType("full");
                this.setLicenseValidFlag(true);
                this.showPage("success", true);

            } else {
                this.getApplicationContext().setLicenseType("trial");
                this.showAlert(this.getString(R.string.purchase_activity_purchase_restore_error), this.getString(R.string.purchase_activity_purchase_restore_error_info));
            }

        } else {
            throw new RuntimeException("Class or instance is not initialized or closed");
        }
    }

    /**
     * Not used by the restore flow.
     */
    @Override
    public final void onSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
    }

    @Override
    public final void onStatus(int statusCode) {
    }

    @Override
    public final void onPurchaseResult(boolean purchaseMade, String accountId) {
    }

    /**
     * Before initialization it does nothing. Otherwise it returns to the lesson home when a lesson
     * id was given, or else finishes with slide-right-out.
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
     * Requires the alert views from onStart and makes the alert the current page.
     */
    public final void showAlert(String title, String msg) {
        this.alertTitleView.setText(title);
        this.alertInfoView.setText(msg);
        this.showPage("alert", true);

    }

    /**
     * Skips the default handling: it disconnects any helper and leaves through exitActivity.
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

    /**
     * Briefly shows the spinner without changing currentPage, then shows the current page again.
     * If no page has been recorded, the spinner stays.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.showPage("spinner", false);
        String flagPage;
        if (!TextUtils.isEmpty(this.currentPage)) {
            flagPage = this.currentPage;

            this.showPage(flagPage, true);
        }
    }
}
