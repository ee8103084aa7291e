// Stand-in for the in-app billing inventory: the items owned, each a purchased Purchase.
package com.dalsatro.remotecamera.billing;

import java.util.Set;

public class Inventory {
    private final Set<String> owned;

    Inventory(Set<String> owned) {
        this.owned = owned;
    }

    public Purchase getPurchase(String sku) {
        return owned.contains(sku) ? new Purchase(sku, 0, null) : null;
    }
}
