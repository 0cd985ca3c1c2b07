// Stand-in for Google Mobile Ads' start listener (the ad service is not rebuilt).
package adsinit;

public interface InitCompleteListener {
    void onComplete(InitStatus status);
}
