/*
 * Maps each owned purchase by its sku; IabHelper fills it, and getPurchase returns null for a sku
 * that is not owned.
 */
package com.lorbemex.util;

import java.util.HashMap;
import java.util.Map;

/** The purchases that Google Play lists as owned, by sku. */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
