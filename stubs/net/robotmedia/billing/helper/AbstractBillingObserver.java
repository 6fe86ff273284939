/*
 * Stand-in for the billing library's observer (net.robotmedia.billing): BillingController calls
 * it back with the store's answers.
 */
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.model.Transaction.PurchaseState;

public abstract class AbstractBillingObserver {

    protected Activity activity;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onPurchaseStateChanged(String itemId, PurchaseState state);

    public abstract void onRequestPurchaseResponse(String itemId, ResponseCode response);

    /**
     * Empty in this stub; the library's version records in shared preferences that transactions
     * were restored.
     */
    public void onTransactionsRestored() {
    }

    public void onErrorRestoreTransactions(ResponseCode response) {
    }
}
