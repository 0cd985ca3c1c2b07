// Stand-in for Google Mobile Ads' mediation adapter creator (the ad service is not rebuilt).
package com.google.android.gms.internal.ads;

public final class AdapterCreator {
}
