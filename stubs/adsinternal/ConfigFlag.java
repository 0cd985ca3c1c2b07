// Stand-in for a Google Mobile Ads configuration flag (the ad service is not rebuilt): a value.
package adsinternal;

public final class ConfigFlag<T> {
    public final T value;

    public ConfigFlag(T value) {
        this.value = value;
    }
}
