// Stand-in for Google Mobile Ads' ad listener: the callbacks an AdView reports to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
