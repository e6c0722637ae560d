/*
 * Parses the purchase JSON once, in the constructor, keeping the product id, payload and token for
 * the getters and the raw text for toString.
 */
package com.brasario.main.utils.billing_utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bought product, read from the purchase data the store returns.
 */
public class Purchase {
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// optString gives an empty string for a missing key, so only malformed JSON throws, from
		// the line above.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
