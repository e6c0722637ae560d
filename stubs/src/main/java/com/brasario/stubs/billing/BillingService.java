/*
 * Stands in for the store's in-app billing service, which cannot be reached here. It knows a
 * product's price only when a test registers it, and it answers unpaid: every purchase ends
 * as cancelled by the user. Only a test's own call to setPaidForTest(true) makes it answer paid.
 */
package com.brasario.stubs.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BillingService {

	private static final Map<String, String> prices = new HashMap<String, String>();
	private static final Set<String> unconsumedTokens = new HashSet<String>();
	private static boolean paid = false;
	private static int nextOrder = 1;

	private BillingService() {
	}

	/** For tests only: the shown price (currency symbol + amount) of a product. */
	public static synchronized void setPriceForTest(String sku, String price) {
		prices.put(sku, price);
	}

	/** For tests only: whether purchases are answered as paid. */
	public static synchronized void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	/** For tests only: forgets prices and purchases and answers unpaid again. */
	public static synchronized void resetForTest() {
		prices.clear();
		unconsumedTokens.clear();
		paid = false;
		nextOrder = 1;
	}

	/** The registered price of the product, or null when none was registered. */
	public static synchronized String getPrice(String sku) {
		return prices.get(sku);
	}

	/**
	 * Buys one unit of the product. Returns the purchase data (JSON, as the store gives it), or
	 * null when the purchase is not paid.
	 */
	public static synchronized String buy(String packageName, String sku, String developerPayload) {
		if (!paid) {
			return null;
		}
		String token = "test-token-" + nextOrder;
		try {
			JSONObject purchase = new JSONObject();
			purchase.put("orderId", "test-order-" + nextOrder);
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload);
			purchase.put("purchaseToken", token);
			nextOrder++;
			unconsumedTokens.add(token);
			return purchase.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** Consumes a bought unit. Returns false when the token is unknown or already consumed. */
	public static synchronized boolean consume(String purchaseToken) {
		return unconsumedTokens.remove(purchaseToken);
	}
}
