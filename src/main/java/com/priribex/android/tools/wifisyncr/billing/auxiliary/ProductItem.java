/*
 * Lists the purchasable items, each pairing a display-name string resource with the item id sent
 * to the billing library; PRO_VERSION is the only one.
 */
package com.priribex.android.tools.wifisyncr.billing.auxiliary;

import com.priribex.android.tools.wifisyncr.R;

/**
 * The items that can be purchased.
 */
public enum ProductItem {

    PRO_VERSION(R.string.billing_pro_version,	"wfspro_001");

    private int name;
    private String itemId;

    ProductItem(int name, String itemId) {
        this.name = name;
        this.itemId = itemId;
    }
    
    public int getName() {
        return name;
    }

    public String getItemId() {
        return itemId;
    }
    
}
