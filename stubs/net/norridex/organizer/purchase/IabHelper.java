/*
 * Part of the billing stand-in: Google Play billing is not rebuilt here. It always answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends in a failure result.
 */
package net.norridex.organizer.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static final String TAG = "IabHelper";

	private boolean mDebugLog;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				new Inventory());
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		IabResult result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing is not available here: " + sku + " was not bought.");
		if (mDebugLog)
			Log.d(TAG, result.getMessage());
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * No purchase flow ever reaches the store, so no result belongs to it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
