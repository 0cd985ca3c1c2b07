// Stand-in for Google Mobile Ads' start status (the ad service is not rebuilt).
package adsinit;

public interface InitStatus {
}
