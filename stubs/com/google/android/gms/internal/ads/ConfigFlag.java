// Stand-in for a Google Mobile Ads configuration flag (the ad service is not rebuilt): a value.
package com.google.android.gms.internal.ads;

public final class ConfigFlag<T> {
    public final T value;

    public ConfigFlag(T value) {
        this.value = value;
    }
}
