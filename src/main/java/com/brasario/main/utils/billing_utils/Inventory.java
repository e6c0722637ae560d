package com.brasario.main.utils.billing_utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The products details found by IabHelper.queryInventoryAsync.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	/** Returns the details of the product, or null when the store does not list it. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	void addSkuDetails(String sku, SkuDetails details) {
		mSkuMap.put(sku, details);
	}
}
