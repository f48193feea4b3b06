/*
 * Part of the billing stand-in: Google Play billing is not rebuilt here. It always answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends in a failure result.
 */
package net.norridex.organizer.purchase;

public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
