/*
 * Drives the purchase and restore screens under Robolectric and checks the alerts, license type
 * and files they leave behind. Purchases are built as signed JSON with a fresh RSA key pair, and
 * the matching public key goes to a new BillingManager so that signature checks use it. Screens
 * are opened through ActivityController, and the main looper is idled after each step because
 * billing answers arrive as posted work. The static b_2.ownedPurchases list is filled by one test
 * and emptied after every test, so nothing carries over.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import u1.BillingResult;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * findValidPurchase accepts a purchase only with this product id and PACKAGE; each refusal
     * case changes one of them.
     */
    private static final String PRODUCT = "com.quasatia.pianoquiz.fullversion";
    private static final String PACKAGE = "com.quasatia.pianoquiz";

    /**
     * The cast holds only while the application under test is an xApplication; license type and
     * key bytes are read from it.
     */
    private final xApplication app = (xApplication) RuntimeEnvironment.getApplication();

    @After
    public void clearPurchases() {
        // The list is static, so a purchase added in pendingPurchaseIsNotFull would otherwise
        // still be owned in later tests.
        b_2.ownedPurchases.clear();
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<xActivityPurchase> openPurchase(String lessonId) {
        // setup() takes the activity through create, start and resume; the "lesson_id" extra is
        // what the back link later passes on as "lessonKey".
        ActivityController<xActivityPurchase> controller = Robolectric.buildActivity(xActivityPurchase.class,
                new Intent(app, xActivityPurchase.class).putExtra("lesson_id", lessonId)).setup();
        // Billing answers are posted to the main looper, so without this idle the first alert
        // would not be shown yet.
        idle();
        return controller;
    }

    private static String alertTitle(xActivityPurchase purchase) {
        // Checking visibility first keeps a title left behind in a hidden alert panel from
        // passing.
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.alertPageContainer).getVisibility());
        return ((TextView) purchase.findViewById(R.id.textViewAlertTitle)).getText().toString();
    }

    private static BillingResult result(int code) {
        // The tests pass the number wherever an answer code is expected, e.g. result(3) or
        // result(6).
        BillingResult result = new BillingResult();
        result.a = code;
        return result;
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call gives a new pair, which is how the wrong-signer case is built; 1024 bits keeps
        // generation quick.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static byte[] publicKey(KeyPair keys) {
        // getEncoded gives the X.509 form of the RSA key, Base64 encoded on one line and turned
        // into bytes, the same argument type the BillingManager constructor takes from
        // app.getKeyBytes().
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP).getBytes(StandardCharsets.UTF_8);
    }

    /** A purchase as Play would report it, signed with the given key pair */
    private static Purchase purchase(KeyPair signer, String product, String packageName, int state) throws Exception {
        // Every field is fixed except product, package and state; the signature below covers
        // exactly these bytes, so any later change to the text breaks it.
        String json = new JSONObject().put("productId", product).put("packageName", packageName)
                .put("purchaseState", state).put("acknowledged", true).put("purchaseToken", "token").toString();
        // SHA1withRSA over the raw JSON bytes; the signature is then Base64 encoded without line
        // breaks.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes());
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    @Test
    public void purchaseScreenEndsOnBillingUnavailableAndBackReturnsToLesson() {
        // No answer is fed in here: opening the screen and idling is enough for the
        // billing-unavailable alert.
        xActivityPurchase purchase = openPurchase("scales").get();
        assertEquals(app.getString(R.string.purchase_activity_billing_unavailable), alertTitle(purchase));

        purchase.findViewById(R.id.textLinkBack2).performClick();
        // The back link starts the lesson home screen, so the started intent is read from the
        // activity's shadow.
        Intent back = shadowOf(purchase).getNextStartedActivity();
        assertEquals(xActivityLessonHome.class.getName(), back.getComponent().getClassName());
        assertEquals("scales", back.getStringExtra("lessonKey"));
    }

    @Test
    public void eachProductAnswerShowsItsOwnMessage() throws Exception {
        xActivityPurchase purchase = openPurchase(null).get();
        // Each row pairs an answer code with the alert title it must produce; code 0 with a null
        // details list counts as an invalid details answer.
        int[][] answers = {
                {3, R.string.purchase_activity_billing_unavailable},
                {5, R.string.purchase_activity_developer_error},
                {6, R.string.purchase_activity_error},
                {-2, R.string.purchase_activity_purchase_not_supported},
                {4, R.string.purchase_activity_item_unavailable},
                {0, R.string.purchase_activity_invalid_sku_details_response}};
        for (int[] answer : answers) {
            purchase.onSkuDetails(result(answer[0]), null);
            // The "code N" message names the row that failed.
            assertEquals("code " + answer[0], app.getString(answer[1]), alertTitle(purchase));
        }

        // The full version's details lead to checkout; the stand-in's buy flow then answers 3
        SkuDetails details = new SkuDetails("{\"productId\":\"" + PRODUCT + "\",\"type\":\"inapp\",\"price\":\"4.99\"}");
        // A details list holding PRODUCT with price "4.99" is what switches the screen from the
        // alert to checkout.
        purchase.onSkuDetails(result(0), Collections.singletonList(details));
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.productCheckoutContainer).getVisibility());
        assertEquals("4.99", purchase.productPriceView.getText().toString());
        purchase.findViewById(R.id.buttonMakePurchase).performClick();
        idle();
        assertEquals(app.getString(R.string.purchase_activity_unable_to_launch_purchase_flow), alertTitle(purchase));
        // The alert info ends with the code in the form "(result code: 3)", which the status test
        // checks in the same way.
        assertTrue(purchase.alertInfoView.getText().toString().endsWith("(result code: 3)"));
    }

    @Test
    public void alreadyOwnedStatusUnlocksAndOtherStatusShowsItsCode() {
        xActivityPurchase purchase = openPurchase(null).get();
        // Any status other than 7 shows the launch-failure alert with its code and leaves the
        // license at "trial".
        purchase.onStatus(6);
        assertEquals(app.getString(R.string.purchase_activity_unable_to_launch_purchase_flow), alertTitle(purchase));
        assertTrue(purchase.alertInfoView.getText().toString().endsWith("(result code: 6)"));
        assertEquals("trial", app.getLicenseType());

        // Status 7 is treated as already owned and unlocks the full version, written to licv.f as
        // well.
        purchase.onStatus(7);
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.purchaseCompleteContainer).getVisibility());
        assertEquals(app.getString(R.string.purchase_activity_already_owned), purchase.purchaseCompleteView.getText().toString());
        assertEquals("full", app.getLicenseType());
        assertTrue(new File(app.getFilesDir(), "licv.f").exists());
    }

    @Test
    public void findValidPurchaseRefusesOtherProductOtherPackageAndBadSignature() throws Exception {
        KeyPair keys = keys();
        xActivityPurchase purchase = openPurchase(null).get();
        // The screen serves as both context and callback; the key is the test pair's, so purchases
        // signed with it can pass.
        BillingManager manager = new BillingManager(purchase, publicKey(keys), purchase);

        Purchase valid = purchase(keys, PRODUCT, PACKAGE, 0);
        // assertSame: the method returns the list element itself, not a copy.
        assertSame(valid, manager.findValidPurchase(Collections.singletonList(valid)));
        assertNull(manager.findValidPurchase(Collections.singletonList(purchase(keys, "com.quasatia.pianoquiz.other", PACKAGE, 0))));
        assertNull(manager.findValidPurchase(Collections.singletonList(purchase(keys, PRODUCT, "com.example.other", 0))));
        // Signed by a second fresh pair, so the signature check against the first key must fail.
        assertNull(manager.findValidPurchase(Collections.singletonList(purchase(keys(), PRODUCT, PACKAGE, 0))));
        // A purchase made from the valid one's two fields, with "token" replaced by "other" in the
        // first, must also be refused.
        assertNull(manager.findValidPurchase(Collections.singletonList(new Purchase(valid.a.replace("token", "other"), valid.b))));
    }

    @Test
    public void failedPurchaseQueryIsAValidationErrorNotTrial() {
        xActivityPurchase purchase = openPurchase(null).get();
        // A one-slot array lets the anonymous callback record the onFinished value.
        final int[] status = {0};
        BillingManager manager = new BillingManager(purchase, app.getKeyBytes(), new BillingManager.BillingCallback() {
            public void onSkuDetails(BillingResult result, java.util.List<SkuDetails> detailsList) { }
            public void onFinished(int finished, String message) { status[0] = finished; }
            public void onPurchaseResult(boolean verified, String message) { }
            public void onStatus(int code) { }
            public void onCancelled() { }
        });
        // handlePurchases gets a failing answer code and no purchases; the callback must then see
        // 1 from onFinished rather than a trial outcome.
        new PurchaseHandler(new BillingManager.BillingOwner(manager), result(0)).handlePurchases(result(6), Collections.emptyList());
        assertEquals(1, status[0]);
    }

    @Test
    public void pendingPurchaseIsNotFull() throws Exception {
        KeyPair keys = keys();
        xActivityPurchaseRestore restore = Robolectric.buildActivity(xActivityPurchaseRestore.class,
                new Intent(app, xActivityPurchaseRestore.class)).setup().get();
        idle();

        // Restore: the purchase query answers with a pending purchase, then with a completed one
        b_2.ownedPurchases.add(purchase(keys, PRODUCT, PACKAGE, 4));
        // The activity's own helper is replaced so the restore check uses the test key that signed
        // the purchase.
        restore.billingHelper = new BillingManager(restore, publicKey(keys), restore);
        restore.billingHelper.connect();
        idle();
        assertEquals("trial", app.getLicenseType());
        assertEquals(View.VISIBLE, restore.findViewById(R.id.alertPageContainer).getVisibility());

        // Same list slot, now with state 0; a new manager and a new connect run the query again.
        b_2.ownedPurchases.set(0, purchase(keys, PRODUCT, PACKAGE, 0));
        restore.billingHelper = new BillingManager(restore, publicKey(keys), restore);
        restore.billingHelper.connect();
        idle();
        assertEquals("full", app.getLicenseType());
        assertEquals(View.VISIBLE, restore.findViewById(R.id.purchaseCompleteContainer).getVisibility());

        // Purchase screen: Play reports a pending purchase after the buy flow
        app.setLicenseType("trial");
        ActivityController<xActivityPurchase> controller = openPurchase(null);
        xActivityPurchase purchase = controller.get();
        // Swapped in for the same reason as on the restore screen: the purchase is signed with the
        // test key.
        purchase.billingHelper = new BillingManager(purchase, publicKey(keys), purchase);
        purchase.billingHelper.e(result(0), Arrays.asList(purchase(keys, PRODUCT, PACKAGE, 4)));
        // The alert is checked only after a pause and resume of the screen, which the test relies
        // on for the pending result to show.
        controller.pause().resume();
        assertEquals(app.getString(R.string.purchase_activity_purchase_not_made), alertTitle(purchase));
        assertEquals("trial", app.getLicenseType());
    }
}
