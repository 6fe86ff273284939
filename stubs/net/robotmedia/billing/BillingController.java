/*
 * Stand-in for the Android Market in-app billing library (net.robotmedia.billing), which no
 * registry serves. There is no store here: every item reads as unpaid and a purchase request is
 * answered as unavailable. Only a test's own call to setPurchased marks an item bought, and only
 * a test's own call to setRestoreResponse makes restoring fail.
 */
package net.robotmedia.billing;

import android.content.Context;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.helper.AbstractBillingObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BillingController {

    private static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();
    private static final Set<String> purchased = new HashSet<String>();
    private static ResponseCode restoreResponse = ResponseCode.RESULT_OK;

    private BillingController() {
    }

    /**
     * The context is ignored and only setPurchased decides; the real library reads the purchases
     * it has stored on the device.
     */
    public static boolean isPurchased(Context context, String itemId) {
        return purchased.contains(itemId);
    }

    public static void registerObserver(AbstractBillingObserver observer) {
        observers.add(observer);
    }

    public static void unregisterObserver(AbstractBillingObserver observer) {
        observers.remove(observer);
    }

    /**
     * Every observer is told at once that billing is supported; the real library first asks the
     * Market service and answers when its reply comes.
     */
    public static void checkBillingSupported(Context context) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
            observer.onBillingChecked(true);
        }
    }

    public static void restoreTransactions(Context context) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
            if (restoreResponse == ResponseCode.RESULT_OK) {
                observer.onTransactionsRestored();
            } else {
                observer.onErrorRestoreTransactions(restoreResponse);
            }
        }
    }

    public static void requestPurchase(Context context, String itemId, boolean confirm) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
            observer.onRequestPurchaseResponse(itemId, ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    /** For tests only: marks an item bought or unpaid. */
    public static void setPurchased(String itemId, boolean bought) {
        if (bought) {
            purchased.add(itemId);
        } else {
            purchased.remove(itemId);
        }
    }

    /** For tests only: the store's answer to the next restores. */
    public static void setRestoreResponse(ResponseCode response) {
        restoreResponse = response;
    }
}
