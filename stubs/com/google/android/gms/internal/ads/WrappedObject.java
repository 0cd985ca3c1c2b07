// Stand-in for Google Mobile Ads' object wrapper (the ad service is not rebuilt).
package com.google.android.gms.internal.ads;

public final class WrappedObject<T> {
    public final T object;

    public WrappedObject(T object) {
        this.object = object;
    }
}
