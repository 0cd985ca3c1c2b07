// Stand-in for Google Play Billing's ProxyBillingActivity (the billing service is not rebuilt):
// the screen that would show Play's checkout. The stand-in's buy flow never gets that far.
package com.android.billingclient.api;

import android.app.Activity;

public class ProxyBillingActivity extends Activity {
}
