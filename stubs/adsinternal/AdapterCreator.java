// Stand-in for Google Mobile Ads' mediation adapter creator (the ad service is not rebuilt).
package adsinternal;

public final class AdapterCreator {
}
