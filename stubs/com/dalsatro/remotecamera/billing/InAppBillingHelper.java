// Stand-in for the Google Play in-app billing client. Billing is supported only where the Play
// Store's billing service is installed; every item then answers "not purchased", and a purchase
// flow ends unpaid. Only a test's own call to grantForTest puts an owned item in the inventory.
package com.dalsatro.remotecamera.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;

public class InAppBillingHelper {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    private static final String OWNED_FILE = "billing_standin_owned";

    private final Context context;

    public InAppBillingHelper(Context context, String key) {
        this.context = context;
    }

    /** Marks an item owned on this device; for tests only, nothing in the app calls it. */
    public static void grantForTest(Context context, String sku) {
        context.getSharedPreferences(OWNED_FILE, Context.MODE_PRIVATE).edit().putBoolean(sku, true).commit();
    }

    public void startSetup(SetupFinishedListener listener) {
        Intent service = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        boolean available = !context.getPackageManager().queryIntentServices(service, 0).isEmpty();
        // The listener is called before startSetup returns, not later, once a bound billing
        // service connects.
        listener.onSetupFinished(available ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
    }

    public void queryInventory(InventoryListener listener) {
        listener.onInventoryResult(RESULT_OK, new Inventory(new HashSet<>(
                context.getSharedPreferences(OWNED_FILE, Context.MODE_PRIVATE).getAll().keySet())));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseListener listener, String developerPayload) {
        listener.onPurchaseFinished(RESULT_ERROR, null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public interface SetupFinishedListener {
        void onSetupFinished(int code);
    }

    public interface InventoryListener {
        void onInventoryResult(int code, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(int code, Purchase purchase);
    }
}
