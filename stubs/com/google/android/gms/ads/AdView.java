// Stand-in for Google Mobile Ads' banner view. No ad server is reached: a loaded banner is a plain
// placeholder; without a network connection the load fails with a network error. The result is
// reported to the listener on the main thread, as the real view does.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    /** How long a banner request takes to answer. */
    private static final long REQUEST_MS = 1000;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
        setMinHeight(size.height > 0 ? size.height : 50);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads even when no ad size or unit id was set, whereas the real AdView throws
     * IllegalStateException then.
     */
    public void loadAd(AdRequest request) {
        ConnectivityManager connectivity =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener == null) {
                return;
            }
            if (online) {
                setText("Ad");
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        }, REQUEST_MS);
    }

    /** Nothing is refreshed in the background, so pausing and resuming change nothing. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        listener = null;
    }
}
