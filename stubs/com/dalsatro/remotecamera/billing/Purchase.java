// Stand-in for an in-app billing purchase record.
package com.dalsatro.remotecamera.billing;

public class Purchase {
    private final String sku;
    private final int purchaseState;
    private final String developerPayload;

    Purchase(String sku, int purchaseState, String developerPayload) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
