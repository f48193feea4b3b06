/*
 * Part of the billing stand-in: Google Play billing is not rebuilt here. It always answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends in a failure result.
 */
package net.norridex.organizer.purchase;

public class Inventory {

	/**
	 * Nothing was ever bought here.
	 */
	public Purchase getPurchase(String sku) {
		return null;
	}
}
