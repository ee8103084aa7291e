// Stand-in for the nend ad SDK's banner view. No ad server is reached: b() then d() reload, and
// the banner is a plain placeholder when a network connection exists; without one the load fails.
// e() stops it. Results reach the listener on the main thread a second after the request.
package a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class o extends TextView {
    /** How long a banner request takes to answer. */
    private static final long REQUEST_MS = 1000;
    private k listener;
    private boolean loading;

    public o(Context context, int spotId, String apiKey) {
        super(context);
        setBackgroundColor(Color.GRAY);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setMinHeight(50);
    }

    public void setListener(k listener) {
        this.listener = listener;
    }

    /** Prepares a reload. */
    public void b() {
        loading = true;
    }

    /** Loads the banner. */
    public void d() {
        if (!loading) {
            return;
        }
        loading = false;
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
                listener.b(this);
            } else {
                listener.a(this);
            }
        }, REQUEST_MS);
    }

    /** Stops loading. */
    public void e() {
        loading = false;
    }
}
