/*
 * Shows the purchase screen for the single PRO_VERSION item and keeps its buy button and thanks
 * message in step with the billing library's record of whether that item is owned. onCreate
 * registers an anonymous observer that forwards billing callbacks to this activity, then asks
 * whether billing is supported. If the item is already owned the UI updates at once; otherwise
 * past transactions are restored first, and their completion refreshes the UI. Failures show as
 * text in the error view and as one of three fixed dialogs. The observer stays registered for the
 * activity's lifetime and is removed in onDestroy.
 */
package com.priribex.android.tools.wifisyncr.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.billing.auxiliary.ProductItem;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class BillingActivity extends Activity {

    /**
     * Ids passed to showDialog and matched in onCreateDialog; they only need to differ from each
     * other within this activity.
     */
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private final static int DIALOG_ERROR_TRANSACTION_RESTORE_ID = 3;
    private final static int DIALOG_BILLING_UNAVAILABLE_ID = 4;
    private static final String TAG = "BillingActivity";
    private AbstractBillingObserver mBillingObserver;
    private Button mBuyButton;
    private TextView mErrorMessage;
    private TextView mThanksMessage;

    /**
     * Builds a warning dialog that the back key cannot dismiss; the OK button has no listener, so
     * pressing it just closes the dialog.
     */
    private Dialog createDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * Picks the first screen once billing support is known. When billing is supported but the pro
     * item is not recorded locally as purchased, transactions are restored so a missing purchase
     * can be recovered, and the UI is set later from onTransactionsRestored. When it is already
     * purchased, the UI is set immediately.
     */
    public void onBillingChecked(boolean supported) {
		if (supported) {
			if(!BillingController.isPurchased(this, ProductItem.PRO_VERSION.getItemId())) {
				restoreTransactions();
			} else {
				checkProStatusAndUpdateUi();
			}
		} else {
			// In the unsupported case the buy button keeps the visibility the layout gives it;
			// only the error text and the dialog change.
			mErrorMessage.setText(R.string.billing_billing_not_supported_message);
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.billing);

        mBuyButton = (Button) findViewById(R.id.billing_buy_button);
        mThanksMessage = (TextView) findViewById(R.id.billing_thanks_message);
        mErrorMessage = (TextView) findViewById(R.id.billing_supported_message);
        // Clears any layout text so the error view stays empty until a billing failure writes to
        // it.
        mErrorMessage.setText("");

        // initialize billing
        mBillingObserver = new AbstractBillingObserver(this) {
            @Override
            public void onBillingChecked(boolean supported) {
                BillingActivity.this.onBillingChecked(supported);
            }

            @Override
            public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
                BillingActivity.this.onPurchaseStateChanged(itemId, state);
            }

            @Override
            public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
                BillingActivity.this.onRequestPurchaseResponse(itemId, response);
            }

            @Override
            public void onTransactionsRestored() {
                checkProStatusAndUpdateUi();
                super.onTransactionsRestored();
            }

            @Override
            public void onErrorRestoreTransactions(BillingRequest.ResponseCode responseCode) {
                super.onErrorRestoreTransactions(responseCode);
                // Only RESULT_ERROR and RESULT_DEVELOPER_ERROR count as a failed restore; any
                // other code is shown as billing being unavailable.
                if(BillingRequest.ResponseCode.RESULT_ERROR == responseCode || BillingRequest.ResponseCode.RESULT_DEVELOPER_ERROR == responseCode) {
                    // error restoring transactions
                    mErrorMessage.setText(R.string.billing_billing_not_supported_message);
                    showDialog(DIALOG_ERROR_TRANSACTION_RESTORE_ID);
                } else {
                    // Billing service currently not available
                    showDialog(DIALOG_BILLING_UNAVAILABLE_ID);
                    mErrorMessage.setText(R.string.billing_unavailable_message);
                }
            }
        };
        // The observer is registered before the support check, so the check's answer, which
        // arrives through observers, reaches onBillingChecked.
        BillingController.registerObserver(mBillingObserver);
        BillingController.checkBillingSupported(this);
    }

    /**
     * Reads the purchase record kept by the billing library and shows either the thanks message or
     * the buy button, never both.
     */
    private void checkProStatusAndUpdateUi() {
        if(BillingController.isPurchased(this, ProductItem.PRO_VERSION.getItemId())) {
            showProBoughtStatus();
        } else {
            showProBuyStatus();
        }
    }

    private void showProBoughtStatus() {
        mBuyButton.setVisibility(View.GONE);
        mThanksMessage.setVisibility(View.VISIBLE);
    }

    private void showProBuyStatus() {
        mBuyButton.setVisibility(View.VISIBLE);
        mThanksMessage.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        // Every exit reports RESULT_OK to the caller, whatever the purchase outcome.
        setResult(RESULT_OK);
        super.finish();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_billing_not_supported_title, R.string.billing_billing_not_supported_message);
                break;
            case DIALOG_ERROR_TRANSACTION_RESTORE_ID:
                dialog = createDialog(R.string.billing_error_restoring_transactions_title, R.string.billing_error_restoring_transactions_message);
                break;
            case DIALOG_BILLING_UNAVAILABLE_ID:
                dialog = createDialog(R.string.billing_error_restoring_transactions_title, R.string.billing_error_restoring_transactions_message);
                break;
        }
        return dialog;
    }
    
    /**
     *  Callback to start billing process "Buy Pro Version".
     */
	public void buyProVersion(View v) {
        BillingController.requestPurchase(this, ProductItem.PRO_VERSION.getItemId(), false);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the library from calling back into a destroyed activity and touching
        // its views.
        BillingController.unregisterObserver(mBillingObserver);
        super.onDestroy();
    }

    /**
     * The item id is only logged; the UI is refreshed from the stored purchase record whichever
     * item or state was reported.
     */
    public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
        Log.i(TAG, "onPurchaseStateChanged() itemId: " + itemId);
        checkProStatusAndUpdateUi();
    }

    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
        Toast.makeText(this, R.string.billing_transactions_restored, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the restore and tells the user it is running; success or failure arrives through the
     * observer's restore callbacks.
     */
    private void restoreTransactions() {
        BillingController.restoreTransactions(this);
        Toast.makeText(this, R.string.billing_restoring_transactions, Toast.LENGTH_LONG).show();
    }
}
