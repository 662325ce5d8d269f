// Stand-in for the ad SDK (an ad service, not rebuilt here): the events that InterstitialAd reports.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
