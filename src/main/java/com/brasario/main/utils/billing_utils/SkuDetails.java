package com.brasario.main.utils.billing_utils;

/**
 * A product as the store lists it; the price is the store's text, currency symbol and amount.
 */
public class SkuDetails {
	String mSku;
	String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mSku + " " + mPrice;
	}
}
